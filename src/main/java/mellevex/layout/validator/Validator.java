package mellevex.layout.validator;

/** Checks a layout definition; a macro tells it what the macro needs. */
public class Validator {
}
