// Stand-in for FML's IConfigSpec: a config definition the loader binds to a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Stand-in: reads the file if it exists (else defaults), makes the values readable and writes the file. */
    void load(Path file);
}
