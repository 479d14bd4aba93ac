// Stand-in for the gdprdialog library's GDPRLocation in this project:
// whether the user is inside the European Economic Area.
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    UNDEFINED,
    IN_EAA,
    NOT_IN_EAA
}
