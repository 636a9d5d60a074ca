/*
 * Mutable holder of the tagged-files screen's views, all typed Object, so readers must cast each
 * one. Only kind is fixed, at construction, and each view field stays null until assigned.
 */
package binding;

/**
 * Views of the tagged-files screen, filled in by TaggedFilesActivity after every lookup
 * succeeded. contentLayout is the empty state, loadingLayout the scan progress block.
 */
public final class ActivityViews {
    public final int kind;
    public Object root;
    public Object contentLayout;
    public Object descriptionText;
    public Object actionButton;
    public Object headerText;
    public Object recyclerView;
    public Object filterGroup;
    public Object loadingLayout;
    public Object spinner;
    public Object loadingText;
    public Object refreshLayout;
    public Object toolbar;

    public ActivityViews(int kind) {
        this.kind = kind;
    }
}
