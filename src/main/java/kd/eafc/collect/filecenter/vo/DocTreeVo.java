/*
 * Declares nothing but serialVersionUID, so an instance carries no tree data of its own.
 */
package kd.eafc.collect.filecenter.vo;

import java.io.Serializable;

/**
 * The directory tree the document centre shows for a path (the data of a /doc/tree/view answer).
 */
public class DocTreeVo implements Serializable {

    private static final long serialVersionUID = 1L;
}
