/*
 * Maps a pack file handle to its absolute path string, for use as a sort key.
 */
package app.ui;

import com.badlogic.gdx.files.FileHandle;

import java.util.function.Function;

/**
 * Sort key of a pack XML file: its absolute path, so the list the cache is checked against keeps
 * the same order on every run.
 */
public class PackFileOrder implements Function<FileHandle, String> {

    @Override
    public String apply(FileHandle file) {
        // Two handles to the same file give equal keys, and files in different folders still
        // compare by their full paths.
        return file.file().getAbsolutePath();
    }
}
