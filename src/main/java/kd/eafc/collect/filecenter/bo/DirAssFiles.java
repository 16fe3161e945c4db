/*
 * Serializable pair of a folder path split into segments and the list of file ids placed in that
 * folder, with plain accessors.
 */
package kd.eafc.collect.filecenter.bo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * One folder of a file tree: the sub-folder path below the business folder and the file ids it holds.
 */
public class DirAssFiles implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is stored and returned as the same reference; toString uses Arrays.toString so the
     * segments print as [a, b] rather than an array identity.
     */
    private String[] foldArr;
    private List<String> fileFdList;

    public String[] getFoldArr() {
        return foldArr;
    }

    public void setFoldArr(String[] foldArr) {
        this.foldArr = foldArr;
    }

    public List<String> getFileFdList() {
        return fileFdList;
    }

    public void setFileFdList(List<String> fileFdList) {
        this.fileFdList = fileFdList;
    }

    @Override
    public String toString() {
        return "DirAssFiles{foldArr=" + Arrays.toString(foldArr) + ", fileFdList=" + fileFdList + "}";
    }
}
