// Stand-in for iammert's ExpandableLayout library (iammert.com.expandablelib), which no registry here
// serves: a vertical list of sections, each a parent row (app:parentLayout) that shows or hides its
// child rows (app:childLayout) when tapped. A section opens as its expanded field is when added.
package iammert.com.expandablelib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpandableLayout extends LinearLayout {

    public interface Renderer<P, C> {
        void renderParent(View view, P model, boolean isExpanded, int parentPosition);

        void renderChild(View view, C model, int parentPosition, int childPosition);
    }

    private final int mParentLayout;
    private final int mChildLayout;
    private Renderer mRenderer;
    private int mSectionCount;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        mParentLayout = a.getResourceId(R.styleable.ExpandableLayout_parentLayout, 0);
        mChildLayout = a.getResourceId(R.styleable.ExpandableLayout_childLayout, 0);
        a.recycle();
    }

    public <P, C> void setRenderer(Renderer<P, C> renderer) {
        mRenderer = renderer;
    }

    @SuppressWarnings("unchecked")
    public <P, C> void addSection(final Section<P, C> section) {
        final int parentPosition = mSectionCount++;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View parentView = inflater.inflate(mParentLayout, this, false);
        mRenderer.renderParent(parentView, section.parent, section.expanded, parentPosition);
        addView(parentView);

        final List<View> childViews = new ArrayList<>();
        for (int i = 0; i < section.children.size(); i++) {
            View childView = inflater.inflate(mChildLayout, this, false);
            mRenderer.renderChild(childView, section.children.get(i), parentPosition, i);
            childView.setVisibility(section.expanded ? VISIBLE : GONE);
            addView(childView);
            childViews.add(childView);
        }

        final boolean[] shown = { section.expanded };
        // This stub tells no listener when a section opens or closes, while the library reports it
        // to the listeners set with setExpandListener and setCollapseListener.
        parentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shown[0] = !shown[0];
                section.expanded = shown[0];
                for (View childView : childViews) {
                    childView.setVisibility(shown[0] ? VISIBLE : GONE);
                }
                mRenderer.renderParent(parentView, section.parent, shown[0], parentPosition);
            }
        });
    }
}
