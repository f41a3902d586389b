/*
 * Shows a custom row-based button bar while the soft keyboard is up, and sends each button tap to
 * JavaScript in the activity's web view. A global-layout listener infers keyboard visibility from
 * how much of the root view is covered. It reports only changes, and shows or hides the bar when
 * ShouldShowKeyboard allows. setKeyboardModel parses a JSON layout into KeyboardModel rows and
 * buttons, sorts them by order, and rebuilds the bar's views. All view work is posted to the UI
 * thread. Because the static flags are shared, every instance sees the same ShouldShowKeyboard and
 * isKeyboardShowing values.
 */
package ir.welrenex.code.keyboard;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.welrenex.code.MainActivity;
import ir.welrenex.code.R;

import java.util.Comparator;

public class SoftKeyboardHelper {
    private MainActivity mainActivity;
    private LinearLayoutCompat buttonsContainer;

    public SoftKeyboardHelper(MainActivity activity) {
        mainActivity = activity;
        final RelativeLayout contentRoot = activity.findViewById(R.id.content_root);
        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                contentRoot.getWindowVisibleDisplayFrame(r);
                // This is the part of the root view below the visible frame, which the keyboard is
                // assumed to occupy.
                int heightDiff = contentRoot.getRootView().getHeight() - r.bottom;

                // Example: with a root height of 2000, the threshold is 300. A visible bottom of
                // 1400 gives a difference of 600, which counts as showing. A visible bottom of
                // 1900 gives 100, which counts as hidden.
                if (heightDiff > contentRoot.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard...
                    // Layout callbacks fire often, so the static flag makes only real transitions
                    // reach onKeyboardVisibilityChanged.
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                        onKeyboardVisibilityChanged(true);
                    }
                } else {
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                        onKeyboardVisibilityChanged(false);
                    }
                }
            }
        });
        buttonsContainer = activity.findViewById(R.id.buttons_container);
    }

    /**
     * This tracks whether the button bar is currently visible. It is separate from
     * isKeyboardShowing, because the bar can stay hidden while the keyboard is up.
     */
    private boolean isKeyboardOpened = false;
    public static boolean ShouldShowKeyboard = false;
    public static boolean isKeyboardShowing = false;

    private void showKeyboard() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar appears only on a keyboard-shown transition while ShouldShowKeyboard is
                // true. Setting the flag while the keyboard is already up has no effect until the
                // next hide-and-show.
                if (!isKeyboardOpened)
                    if (ShouldShowKeyboard) {
                        isKeyboardOpened = true;
                        buttonsContainer.setVisibility(View.VISIBLE);
                    }
            }
        });

    }

    private void hideKeyboard() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This makes repeated hides harmless, and it skips the view change when the bar
                // was never shown.
                if (!isKeyboardOpened)
                    return;
                isKeyboardOpened = false;
                buttonsContainer.setVisibility(View.GONE);
            }
        });
    }

    public static void shouldShowKeyboard(boolean shouldShow) {
        ShouldShowKeyboard = shouldShow;
    }

    public void onKeyboardVisibilityChanged(boolean visibility) {
        if (visibility) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }


    /**
     * Each call replaces the whole bar. The work is posted to the UI thread because it changes
     * views.
     */
    public void setKeyboardModel(final String json) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyboardModel model = getKeyboardFromJson(json);
                    // Color.parseColor throws on malformed strings. That lands in the catch below
                    // and stops the build part-way, leaving any rows already added.
                    if (!isNullOrEmpty(model.backgroundColor))
                        buttonsContainer.setBackgroundColor(Color.parseColor(model.backgroundColor));
                    // Clearing first stops a new model from being appended after the previous one.
                    buttonsContainer.removeAllViews();
                    for (int i = 0; i < model.rows.size(); i++) {
                        KeyboardRowModel row = model.rows.get(i);
                        // getRowLayout has already added the row, wrapped in a scroll view, to
                        // buttonsContainer. It returns the inner row so buttons go inside the
                        // scrollable part.
                        LinearLayoutCompat rowLayout = getRowLayout(row);
                        for (int j = 0; j < row.buttons.size(); j++) {
                            KeyboardButtonModel buttonModel = row.buttons.get(j);
                            rowLayout.addView(getButton(buttonModel));
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });


    }

    private AppCompatButton getButton(KeyboardButtonModel buttonModel) {
        MaterialButton button = new MaterialButton(mainActivity);
        LinearLayoutCompat.LayoutParams layoutParams;
        // An explicit size is used only when both dimensions are nonzero. For example, width 80
        // with height 0 gives wrap_content for both.
        if (buttonModel.width != 0 && buttonModel.height != 0) {
            layoutParams = new LinearLayoutCompat.LayoutParams
                    (getDpValue(buttonModel.width), getDpValue(buttonModel.height));
        } else {
            layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        }
        // Gson serializes the id as a quoted, escaped JavaScript string, so an id of 7 becomes
        // "7". The JavaScript try/catch swallows errors when the page defines no
        // softKeyboardButtonClick.
        final String script = "try{window.softKeyboardButtonClick(" + new Gson().toJson(String.valueOf(buttonModel.id)) + ")}catch(error){}";
        button.setText(buttonModel.text);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonModel.textSize);
        // Any textDirection other than KeyboardModel.Ltr gives right-to-left text.
        if (buttonModel.textDirection == KeyboardModel.Ltr)
            button.setTextDirection(View.TEXT_DIRECTION_LTR);
        else
            button.setTextDirection(View.TEXT_DIRECTION_RTL);
        button.setTextIsSelectable(false);
        // The button cannot take focus.
        button.setFocusable(false);
        // Unlike the container and row colors, the text and background colors are parsed without
        // an emptiness check. A null or invalid value throws and aborts setKeyboardModel.
        button.setTextColor(Color.parseColor(buttonModel.textColor));
        // Margins and padding are given in dp and applied symmetrically: the horizontal value goes
        // to left and right, the vertical value to top and bottom.
        layoutParams.setMargins(getDpValue(buttonModel.horizontalMargin), getDpValue(buttonModel.verticalMargin),
                getDpValue(buttonModel.horizontalMargin), getDpValue(buttonModel.verticalMargin));
        button.setPadding(getDpValue(buttonModel.horizontalPadding), getDpValue(buttonModel.verticalPadding),
                getDpValue(buttonModel.horizontalPadding), getDpValue(buttonModel.verticalPadding));
        button.setBackgroundColor(Color.parseColor(buttonModel.backgroundColor));
        button.setLayoutParams(layoutParams);
        button.setTypeface(Typeface.MONOSPACE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // webViewFragment is looked up at click time, not when the button is built.
                mainActivity.webViewFragment.webView.evaluateJavascript(script, null);
            }
        });
        return button;
    }

    private LinearLayoutCompat getRowLayout(KeyboardRowModel model) {
        LinearLayoutCompat row = new LinearLayoutCompat(mainActivity);
        row.setOrientation(LinearLayoutCompat.HORIZONTAL);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams
                (LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(getDpValue(model.horizontalMargin), getDpValue(model.verticalMargin),
                getDpValue(model.horizontalMargin), getDpValue(model.verticalMargin));
        row.setPadding(getDpValue(model.horizontalPadding), getDpValue(model.verticalPadding),
                getDpValue(model.horizontalPadding), getDpValue(model.verticalPadding));
        if (model.direction == KeyboardModel.Ltr)
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (!isNullOrEmpty(model.backgroundColor))
            row.setBackgroundColor(Color.parseColor(model.backgroundColor));
        row.setLayoutParams(layoutParams);
        row.setFocusable(false);
        // Each row sits inside its own horizontal scroll view, so rows wider than the screen
        // scroll instead of being clipped.
        HorizontalScrollView scrollView = new HorizontalScrollView(mainActivity);
        LinearLayoutCompat.LayoutParams scrollViewLayoutParams = new LinearLayoutCompat.LayoutParams
                (LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        if (model.direction == KeyboardModel.Ltr)
            scrollViewLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else
            scrollViewLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        scrollView.addView(row);
        scrollView.setHorizontalScrollBarEnabled(model.isScrollbarEnabled);

        buttonsContainer.addView(scrollView);
        return row;
    }

    private KeyboardModel getKeyboardFromJson(String json) {
        Gson gson = new GsonBuilder().create();
        KeyboardModel model = gson.fromJson(json, KeyboardModel.class);


        // Rows are sorted in ascending order. List.sort is stable, so rows with equal order keep
        // their JSON order. Buttons inside each row are sorted the same way.
        model.rows.sort(new Comparator<KeyboardRowModel>() {
            @Override
            public int compare(KeyboardRowModel t1, KeyboardRowModel t2) {

                return t1.order - t2.order;
            }
        });

        for (int i = 0; i < model.rows.size(); i++) {
            model.rows.get(i).buttons.sort(new Comparator<KeyboardButtonModel>() {
                @Override
                public int compare(KeyboardButtonModel t1, KeyboardButtonModel t2) {
                    return t1.order - t2.order;
                }
            });
        }
        return model;
    }

    private boolean isNullOrEmpty(String name) {
        return (name == null || TextUtils.isEmpty(name));
    }

    /**
     * This converts dp to pixels using the system display density. For example, 10 dp at density
     * 2.75 is 27.5, which rounds to 28 px.
     */
    private int getDpValue(int value) {
        float px = value * Resources.getSystem().getDisplayMetrics().density;
        return Math.round(px);
    }
}
