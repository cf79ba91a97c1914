/*
 * A page calls back into its reader through this to get the hosting activity, to ask for changed
 * pages to reload, and to reach neighbouring pages by offset.
 */
package unnamed;

import com.synebex.us.screens.BaseMRFragmentActivity;

/**
 * What the reader's pages can ask of the reader: its activity, a reload of the pages whose
 * content changed, and the page at an offset from the one shown (0 is the shown page, null when
 * there is none).
 */
public interface PhotoViewerController {
    BaseMRFragmentActivity getActivity();

    void refreshPages();

    PhotoPage getPage(int offset);
}
