// Stand-in for the gdprdialog library's GDPRNetwork in this project:
// a data-processing partner, named in the consent dialog.
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {
    private final String name;

    public GDPRNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
