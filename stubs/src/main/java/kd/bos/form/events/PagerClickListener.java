// Stand-in of the host platform's pager click listener of a grid.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent evt);
}
