// Stand-in for NeoForge SPI's IModFileInfo: the mods.toml-described file of a mod.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
