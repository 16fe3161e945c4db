/*
 * Plain holder of a volume's book number and its period's book total, set and read only through
 * accessors; both are primitive ints, so either reads 0 until set.
 */
package kd.eafc.common.dto.category;

/**
 * Book number of a volume within its period, and how many books the period has.
 */
public class SchemeBookDto {

    private int bookNum;
    private int bookTotal;

    public int getBookNum() {
        return bookNum;
    }

    public void setBookNum(int bookNum) {
        this.bookNum = bookNum;
    }

    public int getBookTotal() {
        return bookTotal;
    }

    public void setBookTotal(int bookTotal) {
        this.bookTotal = bookTotal;
    }
}
