// Stand-in for iammert's ExpandableLayout library (iammert.com.expandablelib), which no registry here
// serves: one section, a parent model and its child models.
package iammert.com.expandablelib;

import java.util.ArrayList;
import java.util.List;

public class Section<P, C> {
    public P parent;
    public List<C> children = new ArrayList<>();
    public boolean expanded;
}
