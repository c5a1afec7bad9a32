package solnotra.etraxion.reporting;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * Exposes the main window to scripts as a structure with id "Window", bound next to TableObject's
 * "Table". It registers no native methods.
 */
public class WindowObject extends ZPEStructure {
    ReportBuilderMain window;

    protected WindowObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, ReportBuilderMain window) {
        super(z, parent, "Window");
        this.window = window;

        setId("Window");
    }
}
