/*
 * Inflates the offline screen, whose retry button swaps it back for the activity's WebView
 * fragment and reloads the page.
 */
package ir.welrenex.code.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.welrenex.code.R;

// Shown by WebViewFragment.showNetworkError; retry goes back to the WebView and reloads it.
public class NetworkErrorFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_error, container, false);
        // The hide and show are only scheduled by commit, while reload runs at once, so the page
        // starts loading before the WebView fragment is shown again.
        view.findViewById(R.id.retry_button).setOnClickListener(v -> {
            getParentFragmentManager().beginTransaction()
                    .hide(this)
                    .show(mainActivity.webViewFragment)
                    .commit();
            mainActivity.webViewFragment.reload();
        });
        return view;
    }
}
