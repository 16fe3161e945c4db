/*
 * Serializable holder of the root folder paths for a directory-tree request; the array is stored
 * and returned as given, without a copy.
 */
package kd.eafc.collect.filecenter.bo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The root paths whose directory tree is asked for.
 */
public class Dir implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] rootFoldPath;

    public String[] getRootFoldPath() {
        return rootFoldPath;
    }

    public void setRootFoldPath(String[] rootFoldPath) {
        this.rootFoldPath = rootFoldPath;
    }

    @Override
    public String toString() {
        return "Dir{rootFoldPath=" + Arrays.toString(rootFoldPath) + "}";
    }
}
