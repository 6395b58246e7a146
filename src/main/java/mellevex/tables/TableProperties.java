package mellevex.tables;

/** The properties of a table on a page. */
public class TableProperties {
}
