package mellevex.layout;

import mellevex.util.IMProperties;

/** A part of a study page's layout: the properties its definition gives the macro that renders it. */
public class LayoutPart extends IMProperties {
}
