package mellevex.taskd;

/** The template of task scripts that work with a network peer. */
public abstract class IMNetScript extends IMScript {
}
