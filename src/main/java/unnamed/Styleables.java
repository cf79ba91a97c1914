package unnamed;

import com.synebex.us.R;

/**
 * Hand-written stand-in for R.styleable: the attribute arrays the custom controls pass to
 * obtainStyledAttributes. Each array keeps its ids in ascending order, as that call requires.
 */
public class Styleables {

    public static class Attrs {

        /** MRTextView, MRRadioButton, TristateCheckBox: [0] font style (1 = bold). */
        public static final int[] Fonts = {R.attr.mrFont};

        /**
         * MRSectionView: [0] text colour, [1] font style, [2] background colour, [3] background
         * alpha (0-255), [4] corner radius.
         */
        public static final int[] SectionView = {android.R.attr.textColor, R.attr.mrFont,
                R.attr.sectionBgColor, R.attr.sectionBgOpacity, R.attr.sectionCornerRadius};
    }
}
