/*
 * Resolves and creates the "freddy-render" working folder under the configured temp directory, and
 * named subfolders inside it. "Make" methods only build paths, while "Ensure" methods also create
 * the folder if it is missing. The constructor ensures the main folder up front.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Manages fixed file locations that FreddyRender uses internally.
 */
public class WorkFiles {
    Configuration config = null;

    public WorkFiles(Configuration config) {
        this.config = config;

        EnsureMainFreddyRenderFolder();
    }

    // Temp, working directories, etc.

    public Path MakeMainFreddyDirectory() {
        return Paths.get(config.GetTempDir().toAbsolutePath().toString(), "freddy-render");
    }

    public Path EnsureMainFreddyDirectory() {
        Path path = MakeMainFreddyDirectory();
        File dir = new File(path.toString());

        // mkdirs also creates a temp dir that does not exist yet.
        if (!dir.isDirectory())
            dir.mkdirs();

        return path;
    }

    private void EnsureMainFreddyRenderFolder() {
        Path dir = MakeMainFreddyDirectory();

        File f = new File(dir.toAbsolutePath().toString());

        if (!f.isDirectory())
            f.mkdirs();
    }

    public Path MakeFreddySubdirectory(String name) {
        return Paths.get(EnsureMainFreddyDirectory().toAbsolutePath().toString(), name);
    }

    public Path EnsureFreddySubdirectory(String name) {
        // Building the path already ensures the main folder, so the single-level mkdir below has
        // its parent. A name with several levels would need each parent to exist first.
        Path path = MakeFreddySubdirectory(name);
        File dir = new File(path.toString());

        if (!dir.isDirectory())
            dir.mkdir();

        return path;
    }
}
