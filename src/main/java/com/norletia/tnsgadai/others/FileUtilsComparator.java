package com.norletia.tnsgadai.others;

import java.io.File;
import java.util.Comparator;

/**
 * Shared {@link Comparator} for {@link File}s, exposed as {@link #INSTANCE}.
 */
public final class FileUtilsComparator implements Comparator<File>{

    /**
     * Stateless, so one shared instance serves every caller; the private constructor below keeps
     * it the only one.
     */
    public static final 
    FileUtilsComparator
    INSTANCE = new FileUtilsComparator();

    private FileUtilsComparator(){}

    /**
     * Compares two files by delegating to the ordering defined in {@link FileUtils}.
     * @see FileUtils#compareByName(File, File)
     */
    @Override
    public final 
    int compare(
        File f1, 
        File f2
    ) {
        // Forwards both arguments in the order received, so sign and tie results are exactly those
        // of FileUtils.
        return 
        FileUtils.compareByName(f1, f2);
    }
}
