// Stand-in for NeoForge SPI's IModFile: the jar or folder a mod was loaded from.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}
