/*
 * Shows the splash screen: an animated logo that plays once, after which the fragment hides itself
 * and shows the web view fragment. The splash is left when the animation reports its end or when a
 * 6-second timer runs out, whichever comes first; both paths meet in onLogoAnimationFinished,
 * which acts only on the first call. The same fragment also runs the app's background sync with
 * the server: install data, notifications, campaign, user, push token, introduction, deep-link and
 * referrer updates. Each task reschedules itself through its own Handler until it succeeds, and
 * most wait for initDataSent, which turns true only once the server has accepted the install
 * record.
 */
package ir.welrenex.code.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import ir.welrenex.code.AppDatabase;
import ir.welrenex.code.MainActivity;
import ir.welrenex.code.R;
import ir.welrenex.code.helpers.models.CampaignDataModel;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;
import ir.welrenex.code.jsInterfaces.MetrixInterface;
import ir.welrenex.code.network.FincaApiService;
import ir.welrenex.code.network.models.CreateApplicationInstallRequestModel;
import ir.welrenex.code.network.models.CreateApplicationInstallResponseModel;
import ir.welrenex.code.network.models.SyncDeepLinkClickRequestModel;
import ir.welrenex.code.network.models.SyncNotificationRequestModel;
import ir.welrenex.code.network.models.SyncNotificationResponseModel;
import ir.welrenex.code.network.models.UpdateApplicationInstallIntroductionDataRequestModel;
import ir.welrenex.code.network.models.UpdateApplicationInstallTokenRequestModel;
import ir.welrenex.code.network.models.UpdateApplicationInstallUserRequestModel;
import ir.welrenex.code.network.models.UpdateBroadcastReferrerDataRequestModel;
import ir.welrenex.code.persistence.DeepLinkClickModel;
import ir.welrenex.code.persistence.DeepLinkClickRepository;
import ir.welrenex.code.persistence.NotificationModel;
import ir.welrenex.code.persistence.NotificationRepository;
import ir.welrenex.code.services.ReferrerReceiver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds two kinds of state: the splash UI (views, animation, timer), and the retry loops of the
 * sync tasks, which keep running on their handlers while the fragment exists.
 */
public class SplashFragment extends BaseFragment {
    public JavaScriptInterface jsInterface;
    public MetrixInterface metrixInterface;
    /**
     * Gate for every task that needs a registered install. It is loaded from the
     * init-data-sent-key preference in onCreate and set in memory only after
     * createApplicationInstall succeeds with a body.
     */
    public boolean initDataSent = false;
    private LinearLayout splashContainer;
    /**
     * Short retry delay, in milliseconds (5 s). It is used for first attempts, for waiting on
     * preconditions and for most failures.
     */
    private final int retryDelay = 5000;
    /**
     * Long retry delay of 60 000 ms. Which error code earns it differs per task: for install data
     * a 401 waits this long, while for notifications every code other than 401 does.
     */
    private final int longRetryDelay = 60 * 1000;
    // The splash lasts at most this long, whatever the animation does: if the animation never
    // reports its end, the splash is left anyway when this runs out.
    private static final long SPLASH_TIMEOUT_MS = 6000;
    /**
     * HTTP status code compared against each failed response to choose between the short and the
     * long retry delay.
     */
    private final int notAuthorizedStatusCode = 401;
    /**
     * Set when a stored JWT was found and handed to the API service in onCreate.
     */
    private boolean hasToken = false;
    /**
     * One-way latch for the current view: false while the splash runs, true once
     * onLogoAnimationFinished has run. It is reset in onCreateView.
     */
    private boolean animationFinished = false;
    /**
     * Bound to the main looper. It runs the timeout and also carries animation-end callbacks onto
     * the main thread, so animationFinished is only touched there.
     */
    private final Handler splashTimerHandler = new Handler(Looper.getMainLooper());
    // One thread runs every sync task in turn, so retries reuse it instead of adding threads.
    private final Executor syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Timeout action. It leaves the splash through the same path as a normal animation end, so a
     * stalled or failed decode cannot keep the splash up.
     */
    private final Runnable splashTimedOut = () -> {
        Log.w("SplashFragment", "the logo animation never reported its end; leaving the splash anyway");
        onLogoAnimationFinished();
    };

    /**
     * Logo view. It is cleared in onDestroyView, so late decode or Glide results see null and drop
     * themselves.
     */
    private ImageView splashLoader;

    /**
     * Whichever animatable currently drives the logo: an ImageDecoder drawable or a Glide
     * GifDrawable. It is used to pause and resume the logo on hide and show, and cleared with the
     * view.
     */
    private Animatable logoAnimation;

    // Decoded ahead of time by prewarmLogoAnimation() so that showing the logo does not have to
    // wait for the decode.
    private static volatile Drawable prewarmedLogoAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the saved API token, starts either the first install registration or the
        // install update check, and schedules the remaining sync loops; the first attempt of each
        // runs after 5 s.
        super.onCreate(savedInstanceState);

        SharedPreferences sp = getSp();


        // A stored token is passed to the API service before any request is queued, so that
        // requests made on this launch carry it.
        String jwtToken = getJwtToken();
        if (jwtToken != null && !jwtToken.isEmpty()) {
            FincaApiService.setToken(jwtToken);
            hasToken = true;
        }

        // The saved flag chooses the branch. A fresh install (false) sends
        // createApplicationInstall; a registered one (true) only checks whether the device or app
        // details changed since the last report.
        initDataSent = sp.getBoolean("init-data-sent-key", false);
        if (!initDataSent)
            installHandler.postDelayed(this::sendInstallDataToServer, retryDelay);
        else
            updateApplicationInstallHandler.postDelayed(this::updateApplicationInstallData, retryDelay);

        addSyncMethods();
    }

    /**
     * Waits until the fragment is attached, checking every 5 s, because the sync steps need a
     * context. The retry Handler is created on the calling thread's looper.
     */
    private void addSyncMethods() {
        if (!isAdded()) {
            new Handler().postDelayed(this::addSyncMethods, retryDelay);
            return;
        }

        // requireContext() is evaluated when the delayed lambda runs, after isAdded() was checked
        // here.
        syncNotificationsHandler.postDelayed(() -> syncNotifications(requireContext()), retryDelay);
        syncBroadcastHandler.postDelayed(this::syncBroadcastData, retryDelay);
    }

    /**
     * Syncs notification rows. Rows already synced are deleted; rows that shouldSync are sent in
     * one request; on success each sent row is stamped and then removed or updated. While the
     * fragment is detached, the install is unconfirmed or no device key exists yet, the task
     * retries after 5 s.
     */
    private void syncNotifications(Context context) {

        if (!isAdded()) {
            syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
        } else
            syncExecutor.execute(() -> {
                // Every executor task reuses the same single thread. Looper.prepare throws if it
                // is called a second time on one thread, so it only runs when the thread has no
                // looper yet.
                if (Looper.myLooper() == null)
                    Looper.prepare();
                NotificationRepository notificationRepository = AppDatabase.getDatabase(context).notifications();
                List<NotificationModel> allNotifications = notificationRepository.listAll();
                // Torch the synced ones
                allNotifications.removeIf(n -> !n.isSynced());
                // The removal happens before the second listAll, so that list holds only rows that
                // were not yet synced.
                for (int i = 0; i < allNotifications.size(); i++)
                    notificationRepository.remove(allNotifications.get(i));

                List<NotificationModel> unSyncedNotifications = notificationRepository.listAll();
                // Keeps only the rows flagged for sending. If none remain, the task ends here and
                // schedules no retry; a later logNotification call starts it again.
                unSyncedNotifications.removeIf(n -> !n.shouldSync());
                if (unSyncedNotifications.isEmpty()) return;

                // Checked after the cleanup, so old synced rows are still purged while the install
                // is pending.
                if (!initDataSent) {
                    syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
                    return;
                }

                SyncNotificationRequestModel requestModel = new SyncNotificationRequestModel();
                requestModel.Notifications = unSyncedNotifications;
                // A null device key means the device identity is not ready yet. The task retries
                // after 5 s and sends nothing.
                requestModel.DeviceUniqueKey = getUniqueId();
                if (requestModel.DeviceUniqueKey == null) {
                    syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
                    return;
                }
                Call<SyncNotificationResponseModel> call = FincaApiService.getInstance().syncNotifications(requestModel);

                call.enqueue(new Callback<>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<SyncNotificationResponseModel> call,
                            @NonNull Response<SyncNotificationResponseModel> response) {
                        if (response.isSuccessful()) {
                            // Stamps every sent row with the response time. The thread below then
                            // decides per row, by isSynced, whether to delete it or save it.
                            for (int i = 0; i < unSyncedNotifications.size(); i++)
                                unSyncedNotifications.get(i).SyncedAt = System.currentTimeMillis();
                            // The database writes run on a new thread rather than on the thread
                            // that delivers the callback.
                            Thread updateThread = new Thread(() -> {
                                for (int i = 0; i < unSyncedNotifications.size(); i++)
                                    if (unSyncedNotifications.get(i).isSynced())
                                        notificationRepository.remove(unSyncedNotifications.get(i));
                                    else
                                        notificationRepository.update(unSyncedNotifications.get(i));
                            });
                            updateThread.start();
                            // Queues a separate sweep on the executor that deletes any synced rows
                            // still stored.
                            clearSyncedNotifications();
                        } else {
                            // A 401 is retried after 5 s and any other failed status after 60 s.
                            // This is the reverse of the install and update tasks.
                            if (response.code() == notAuthorizedStatusCode)
                                syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
                            else syncNotificationsHandler.postDelayed(() -> syncNotifications(context), longRetryDelay);
                        }
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<SyncNotificationResponseModel> call,
                            @NonNull Throwable t) {
                        syncNotificationsHandler.postDelayed(() -> syncNotifications(context), retryDelay);
                    }
                });
            });
    }

    /**
     * Deletes every notification row that reports itself synced. It runs on the sync executor and
     * takes the context when the task starts.
     */
    private void clearSyncedNotifications() {
        syncExecutor.execute(() -> {
            if (Looper.myLooper() == null)
                Looper.prepare();
            NotificationRepository notificationRepository = AppDatabase.getDatabase(requireContext()).notifications();
            List<NotificationModel> allNotifications = notificationRepository.listAll();
            // Torch the synced ones
            allNotifications.removeIf(n -> !n.isSynced());
            for (int i = 0; i < allNotifications.size(); i++)
                notificationRepository.remove(allNotifications.get(i));
        });
    }

    /**
     * Registers this install with the server. On success it persists the registration and opens
     * the initDataSent gate for the other tasks. It retries while the fragment is detached, the
     * device key is missing or the call fails.
     */
    private void sendInstallDataToServer() {
        if (!isAdded()) {
            installHandler.postDelayed(this::sendInstallDataToServer, retryDelay);
        } else
            syncExecutor.execute(() -> {
                if (Looper.myLooper() == null)
                    Looper.prepare();
                // A fresh snapshot is built for each attempt, so a retry sends current values.
                CreateApplicationInstallRequestModel installRequestModel = getInstallData();
                if (installRequestModel.DeviceUniqueKey == null) {
                    installHandler.postDelayed(this::sendInstallDataToServer, retryDelay);
                    return;
                }
                Call<CreateApplicationInstallResponseModel> call = FincaApiService.getInstance().createApplicationInstall(installRequestModel);
                call.enqueue(new Callback<>() {
                    @Override
                    public void onResponse(@NonNull Call<CreateApplicationInstallResponseModel> call, @NonNull Response<CreateApplicationInstallResponseModel> response) {
                        // Both a successful status and a non-null body are required. A successful
                        // response with an empty body saves nothing and schedules no retry, so
                        // initDataSent stays false until the next launch.
                        if (response.isSuccessful()) {
                            CreateApplicationInstallResponseModel responseModel = response.body();
                            if (responseModel != null) {
                                SharedPreferences.Editor spEditor = getSpEditor();
                                spEditor.putBoolean("init-data-sent-key", true);
                                // The server's returned key is stored locally next to the flag.
                                spEditor.putString("device-unique-identifier-key", responseModel.deviceUniqueKey);
                                // The exact request sent is saved as JSON.
                                // updateApplicationInstallData compares against it on later
                                // launches to detect changes.
                                spEditor.putString("application-install-data-key", new Gson().toJson(installRequestModel));
                                spEditor.apply();
                                initDataSent = true;
                            }
                        } else {
                            // A 401 waits 60 s before the next attempt; other error codes and
                            // network failures wait 5 s.
                            if (response.code() == notAuthorizedStatusCode)
                                installHandler.postDelayed(() -> sendInstallDataToServer(), longRetryDelay);
                            else installHandler.postDelayed(() -> sendInstallDataToServer(), retryDelay);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<CreateApplicationInstallResponseModel> call, @NonNull Throwable t) {
                        installHandler.postDelayed(() -> sendInstallDataToServer(), retryDelay);
                    }
                });
            });
    }

    /**
     * Collects the device and app details reported to the server: Android SDK level, APK version,
     * device name, system WebView and Chrome package versions, VPN use, the device key and dark
     * mode.
     */
    private CreateApplicationInstallRequestModel getInstallData() {
        CreateApplicationInstallRequestModel installRequestModel = new CreateApplicationInstallRequestModel();
        installRequestModel.AndroidVersion = Build.VERSION.SDK_INT;
        installRequestModel.ApkVersionCode = getVersionCode();
        installRequestModel.ApkVersionName = getVersionName();
        installRequestModel.DeviceName = getDeviceName();
        installRequestModel.WebviewVersionName = getSystemWebViewVersionName();
        installRequestModel.WebviewVersionCode = getSystemWebViewVersionCode();
        // Chrome is queried by its package name.
        installRequestModel.ChromeVersionCode = getCustomPackageVersionCode("com.android.chrome");
        installRequestModel.ChromeVersionName = getCustomPackageVersionName("com.android.chrome");
        installRequestModel.IsUsingVpn = isUsingVpn();
        installRequestModel.DeviceUniqueKey = getUniqueId();
        // The install source is always the constant "direct" in this snapshot.
        installRequestModel.InstallSource = "direct";
        installRequestModel.IsDarkMode = isDarkMode();
        return installRequestModel;
    }

    /**
     * Reports install details only when they changed since the last accepted report. It reads the
     * saved JSON snapshot, builds a fresh one and compares them field by field. With no saved
     * snapshot, or one that does not parse, it returns without sending.
     */
    private void updateApplicationInstallData() {
        if (!isAdded()) {
            updateApplicationInstallHandler.postDelayed(this::updateApplicationInstallData, retryDelay);
            return;
        }
        String previousApplicationInstallData = getSp().getString("application-install-data-key", null);
        if (previousApplicationInstallData == null || previousApplicationInstallData.isEmpty())
            return;
        CreateApplicationInstallRequestModel result;
        try {
            // A parse error is recorded and stops the check. A null result, such as from JSON that
            // holds only null, also ends it.
            result = new Gson().fromJson(previousApplicationInstallData, CreateApplicationInstallRequestModel.class);
            if (result == null) return;
        } catch (Exception e) {
            getCrashlytics().recordException(e);
            return;
        }
        CreateApplicationInstallRequestModel newInstallData = getInstallData();
        // The fresh snapshot needs a device key. Without one the whole check is repeated after 5
        // s.
        if (newInstallData.DeviceUniqueKey == null) {
            updateApplicationInstallHandler.postDelayed(this::updateApplicationInstallData, retryDelay);
            return;
        }
        // Numeric fields count as changed on any difference; string fields count only when both
        // values are non-null. Example: a saved ApkVersionCode of 41 against a current 42 triggers
        // an update, but a saved null ApkVersionName against a current "2.0" does not.
        if (
                ((newInstallData.ApkVersionName != null && result.ApkVersionName != null) && !newInstallData.ApkVersionName.equals(result.ApkVersionName)) ||
                        newInstallData.ApkVersionCode != result.ApkVersionCode ||
                        ((newInstallData.ChromeVersionName != null && result.ChromeVersionName != null) && !newInstallData.ChromeVersionName.equals(result.ChromeVersionName)) ||
                        newInstallData.ChromeVersionCode != result.ChromeVersionCode ||
                        newInstallData.WebviewVersionCode != result.WebviewVersionCode ||
                        ((newInstallData.WebviewVersionName != null && result.WebviewVersionName != null) && !newInstallData.WebviewVersionName.equals(result.WebviewVersionName)) ||
                        newInstallData.AndroidVersion != result.AndroidVersion ||
                        ((newInstallData.DeviceName != null && result.DeviceName != null) && !newInstallData.DeviceName.equals(result.DeviceName))
        ) {
            // When the install is not yet confirmed, the update is sent once after 5 s instead of
            // right away. This delay does not check initDataSent again.
            if (!initDataSent)
                updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(newInstallData), retryDelay);
            else syncApplicationData(newInstallData);
        }
    }

    /**
     * Sends the changed install details. On success it overwrites the saved snapshot, so the next
     * launch compares against what the server now has. A 401 retries after 60 s; any other failure
     * retries after 5 s with the same request.
     */
    private void syncApplicationData(CreateApplicationInstallRequestModel installRequestModel) {
        syncExecutor.execute(() -> {
            if (Looper.myLooper() == null)
                Looper.prepare();
            Call<Void> call = FincaApiService.getInstance().updateApplicationInstall(installRequestModel);
            call.enqueue(new Callback<>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if (response.isSuccessful()) {
                        SharedPreferences.Editor spEditor = getSpEditor();
                        spEditor.putString("application-install-data-key", new Gson().toJson(installRequestModel));
                        spEditor.apply();
                    } else {
                        if (response.code() == notAuthorizedStatusCode)
                            updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(installRequestModel), longRetryDelay);
                        else
                            updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(installRequestModel), retryDelay);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    updateApplicationInstallHandler.postDelayed(() -> syncApplicationData(installRequestModel), retryDelay);
                }
            });
        });
    }

    /**
     * Records a click on a stored notification. The row is found by three ids parsed from the
     * bundle, stamped with the click time and saved, and then a notification sync starts. The
     * lookup uses the fragment's context, while the sync uses the context passed in.
     */
    public void logNotification(Bundle b, Context context) {
        NotificationRepository notificationRepository = AppDatabase.getDatabase(requireContext()).notifications();
        NotificationModel notification = notificationRepository.get(
                getNumericFromBundle(b, "notificationId"),
                getNumericFromBundle(b, "notificationSummaryId"),
                getNumericFromBundle(b, "headerId")
        );
        // No stored row matches those ids, so there is nothing to mark and no sync starts.
        if (notification == null) return;
        notification.ClickedAt = System.currentTimeMillis();
        notificationRepository.update(notification);
        syncNotifications(context);
    }

    /**
     * Reads an integer that the bundle holds as a string. A missing or empty value gives 0. A
     * non-numeric value such as "12a" is recorded and also gives 0, so it cannot be told apart
     * from a missing one.
     */
    private int getNumericFromBundle(Bundle b, String key) {
        String value = b.getString(key, null);
        if (value == null || value.isEmpty()) return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            getCrashlytics().recordException(e);
            return 0;
        }
    }

    private void initSplash() {
        // Fades the splash content in.
        splashContainer.animate()
                .alpha(1)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, starts the logo, arms the splash timeout and fades the content in.
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        splashContainer = v.findViewById(R.id.splash_container);
        splashLoader = v.findViewById(R.id.splash_loader);

        // The logo is started before the timer is armed, and the timer starts regardless of
        // whether decoding has finished.
        startLogoAnimation();

        // The timer starts now, together with the animation: it is meant to bound the splash's own
        // lifetime, not to time out an animation that has not even been shown yet.
        animationFinished = false;
        // Clearing a pending timeout before posting a new one keeps one timeout per view when the
        // view is created again.
        splashTimerHandler.removeCallbacks(splashTimedOut);
        splashTimerHandler.postDelayed(splashTimedOut, SPLASH_TIMEOUT_MS);

        initSplash();

        return v;

    }

    /**
     * Puts the logo animation on screen. On API 28+ it uses a prewarmed drawable when there is
     * one, otherwise it decodes on a worker thread; if that decode fails, or on older versions, it
     * falls back to Glide. A missing view makes it return without doing anything.
     */
    private void startLogoAnimation() {
        if (splashLoader == null)
            return;
        // Alignment is registered before any drawable is set and runs once, just before the first
        // draw.
        alignLogoWithWindowCentre();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ the animation is decoded with ImageDecoder, reusing a prewarmed one if any.
            Drawable prewarmed = prewarmedLogoAnimation;
            if (prewarmed != null) {
                // The static is cleared so each prewarmed drawable is shown by one splash only; a
                // later splash decodes its own.
                prewarmedLogoAnimation = null;
                showLogoAnimation(prewarmed);
                return;
            }
            // Resources and the main-thread handler are taken here, on the main thread. The worker
            // then uses only these captured values.
            Resources resources = getResources();
            Handler main = new Handler(Looper.getMainLooper());
            // Decoding can be slow, so it runs off the main thread.
            new Thread(() -> {
                Drawable animation;
                try {
                    animation = ImageDecoder.decodeDrawable(ImageDecoder.createSource(resources, R.drawable.logo_splash_animation));
                } catch (IOException | RuntimeException e) {
                    Log.w("SplashFragment", "ImageDecoder failed, falling back to Glide", e);
                    // Glide must be started on the main thread, so the fallback is posted there
                    // rather than called from the worker.
                    main.post(this::startGlideLogoAnimation);
                    return;
                }
                // The decoded drawable is handed to the main thread. showLogoAnimation there
                // discards it if the view was destroyed in the meantime.
                main.post(() -> showLogoAnimation(animation));
            }, "splash-logo-decode").start();
        } else {
            startGlideLogoAnimation();
        }
    }

    /**
     * Decodes the logo animation ahead of time so that the splash can show it right away.
     */
    public static void prewarmLogoAnimation(Context context) {
        // Returns at once below API 28, where ImageDecoder is missing, or when a decoded drawable
        // is already waiting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || prewarmedLogoAnimation != null)
            return;
        // The application context's resources are used, so the worker thread holds no reference to
        // the caller's context.
        Resources resources = context.getApplicationContext().getResources();
        new Thread(() -> {
            try {
                // Written by the worker and read on the main thread, which is why the field is
                // volatile. If the splash starts before this finishes, it decodes its own copy and
                // this result waits for the next splash.
                prewarmedLogoAnimation = ImageDecoder.decodeDrawable(ImageDecoder.createSource(resources, R.drawable.logo_splash_animation));
            } catch (IOException | RuntimeException e) {
                Log.w("SplashFragment", "could not pre-decode the logo animation", e);
            }
        }, "splash-logo-prewarm").start();
    }

    /**
     * Starts the logo only when a drawable exists, the fragment is visible and the animation is
     * not already running; calling it repeatedly does no harm.
     */
    private void startLogoAnimationIfReady() {
        if (logoAnimation != null && !isHidden() && !logoAnimation.isRunning())
            logoAnimation.start();
    }

    private void showLogoAnimation(Drawable animation) {
        // Drops the drawable when the view has been destroyed or the fragment detached while
        // decoding.
        if (splashLoader == null || !isAdded())
            return;
        // The play-once setup needs AnimatedImageDrawable, which exists only from API 28; on older
        // versions only the splash timer ends the splash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            playOnce(animation);
        splashLoader.setImageDrawable(animation);
        // A drawable that is not Animatable is only displayed. The timeout then ends the splash
        // after 6 s.
        if (animation instanceof Animatable) {
            logoAnimation = (Animatable) animation;
            startLogoAnimationIfReady();
        }
    }

    /**
     * Makes an animated image play only once and leaves the splash when it ends.
     */
    private void playOnce(Drawable animation) {
        // Drawables of any other type are left unchanged and get no end callback.
        if (!(animation instanceof AnimatedImageDrawable))
            return;
        AnimatedImageDrawable drawable = (AnimatedImageDrawable) animation;
        // A repeat count of 0 plays the animation once with no repeats, so onAnimationEnd can
        // fire.
        drawable.setRepeatCount(0);
        drawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable d) {
                // The end is posted through the main-thread handler, so it competes with the
                // timeout on one thread and only the first of the two acts.
                splashTimerHandler.post(() -> onLogoAnimationFinished());
            }
        });
    }

    /**
     * Glide fallback. It loads the same resource as a GIF, limits it to one loop and ends the
     * splash when the loop finishes.
     */
    private void startGlideLogoAnimation() {
        if (splashLoader == null || !isAdded())
            return;

        // Fallback: Glide plays the logo as a GIF, once, without disk caching.
        Glide.with(this)
                .asGif()
                .load(R.drawable.logo_splash_animation)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        Log.w("SplashFragment", "Glide failed to decode the logo animation", e);
                        // Returning false lets Glide handle the failure itself; the splash timeout
                        // still ends the splash.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // A loop count of 1 plays the GIF once, which makes its end callback fire.
                        resource.setLoopCount(1);
                        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                splashTimerHandler.post(() -> onLogoAnimationFinished());
                            }
                        });
                        // Kept so that hiding, showing and destroying the view can stop or restart
                        // the GIF.
                        logoAnimation = resource;
                        // Glide starts the drawable as soon as this returns.
                        return false;
                    }
                })
                .into(splashLoader);
    }

    /**
     * Shifts the logo so that its centre lines up with the centre of the window, measured once
     * before the first draw. A drift of a quarter of the window height or more is left as it is.
     */
    private void alignLogoWithWindowCentre() {
        // The listener holds the view it was registered on, so it keeps working even after the
        // splashLoader field is cleared.
        final View logo = splashLoader;
        if (logo == null)
            return;
        logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the alignment runs on the first pre-draw
                // only, even when it returns early below.
                logo.getViewTreeObserver().removeOnPreDrawListener(this);
                View anchor = logo.getRootView();
                // Returning true lets the frame draw. If the logo or root has no height yet,
                // alignment is skipped for good, since the listener is already gone.
                if (anchor == null || anchor.getHeight() <= 0 || logo.getHeight() <= 0)
                    return true;
                int[] onWindow = new int[2];
                logo.getLocationInWindow(onWindow);
                // Example: a root height of 2000 and a logo at y 900 with height 100 give a centre
                // of 950 and a drift of 1000 − 950 = 50. Since 50 < 500, the logo moves down 50. A
                // drift of 600 would be left as it is.
                float drift = anchor.getHeight() / 2f - (onWindow[1] + logo.getHeight() / 2f);
                if (Math.abs(drift) < anchor.getHeight() / 4f)
                    logo.setTranslationY(drift);
                return true;
            }
        });
    }

    /**
     * Stops the logo only when there is one and it is running.
     */
    private void stopLogoAnimation() {
        if (logoAnimation != null && logoAnimation.isRunning())
            logoAnimation.stop();
    }


    /**
     * Pauses the logo while the fragment is hidden and resumes it when it is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // After changeFragment hides the splash, this pauses the logo so it no longer runs while
        // hidden.
        super.onHiddenChanged(hidden);
        if (hidden)
            stopLogoAnimation();
        else
            startLogoAnimationIfReady();
    }

    @Override
    public void onDestroyView() {
        // The timeout is cancelled and the view references are dropped, so late timer, decode or
        // Glide callbacks find nothing to act on.
        splashTimerHandler.removeCallbacks(splashTimedOut);
        stopLogoAnimation();
        logoAnimation = null;
        splashLoader = null;
        super.onDestroyView();
    }

    /**
     * Set when the switch to the web view had to wait because the fragment was detached or its
     * state was saved; onResume carries out the switch.
     */
    private boolean shouldChangeFragment = false;

    /**
     * Each sync task has its own handler, so clearing one task's queue, as the deep-link sync
     * does, leaves the other tasks untouched. These no-argument handlers use the looper of the
     * thread that builds the fragment.
     */
    private final Handler campaignHandler = new Handler();

    private final Handler installHandler = new Handler();

    private final Handler syncNotificationsHandler = new Handler();

    private final Handler updateApplicationInstallHandler = new Handler();

    /**
     * Waits for the install registration, checking every 5 s from the first delay on, and then
     * sends the campaign data once.
     */
    public void sendCampaignData(final CampaignDataModel dataModel) {
        campaignHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initDataSent)
                    sendCampaignDataToServer(dataModel);
                else
                    campaignHandler.postDelayed(this, retryDelay);
            }
        }, retryDelay);

    }

    /**
     * Sends campaign data. The device key is written into the model the caller passed in. On
     * success the campaign-data-synced-key preference is set; a 401 retries after 60 s and any
     * other failure after 5 s.
     */
    private void sendCampaignDataToServer(CampaignDataModel dataModel) {
        if (!isAdded()) {

            campaignHandler.postDelayed(() -> sendCampaignDataToServer(dataModel), retryDelay);
        } else
            syncExecutor.execute(() -> {
                if (Looper.myLooper() == null)
                    Looper.prepare();
                // The key is looked up again on each attempt, so a retry after a missing key picks
                // it up once it exists.
                dataModel.deviceUniqueKey = getUniqueId();
                if (dataModel.deviceUniqueKey == null) {
                    campaignHandler.postDelayed(() -> sendCampaignDataToServer(dataModel), retryDelay);
                    return;
                }
                Call<Void> call = FincaApiService.getInstance().updateCampaignData(dataModel);
                call.enqueue(new Callback<>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        if (response.isSuccessful()) {
                            SharedPreferences.Editor spEditor = getSpEditor();
                            spEditor.putBoolean("campaign-data-synced-key", true);
                            spEditor.apply();
                        } else {
                            if (response.code() == notAuthorizedStatusCode)
                                campaignHandler.postDelayed(() -> sendCampaignDataToServer(dataModel), longRetryDelay);
                            else campaignHandler.postDelayed(() -> sendCampaignDataToServer(dataModel), retryDelay);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        campaignHandler.postDelayed(() -> sendCampaignDataToServer(dataModel), retryDelay);
                    }
                });
            });
    }

    private final Handler updateUserHandler = new Handler();

    /**
     * Reports the user link for this install. It waits for the registration and an attached
     * fragment, then sends only the device key; the token itself is not in the request.
     */
    public void sendUserData(final String token) {
        if (!initDataSent) {
            updateUserHandler.postDelayed(() -> sendUserData(token), retryDelay);
            return;
        }

        if (!isAdded()) {
            updateUserHandler.postDelayed(() -> sendUserData(token), retryDelay);
        } else
            syncExecutor.execute(() -> {
                if (Looper.myLooper() == null)
                    Looper.prepare();

                UpdateApplicationInstallUserRequestModel requestModel = new UpdateApplicationInstallUserRequestModel();
                requestModel.deviceUniqueKey = getUniqueId();
                if (requestModel.deviceUniqueKey == null) {
                    updateUserHandler.postDelayed(() -> sendUserData(token), retryDelay);
                    return;
                }
                Call<Void> call = FincaApiService.getInstance().updateApplicationInstallUser(requestModel);
                call.enqueue(new Callback<>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        if (response.isSuccessful()) {
                            SharedPreferences.Editor spEditor = getSpEditor();
                            // The token is stored under jwt-token-key only after the server
                            // accepts the update, so a failed update leaves the previous token in
                            // place.
                            spEditor.putString("jwt-token-key", token);
                            spEditor.apply();
                        } else {
                            if (response.code() == notAuthorizedStatusCode)
                                updateUserHandler.postDelayed(() -> sendUserData(token), longRetryDelay);
                            else updateUserHandler.postDelayed(() -> sendUserData(token), retryDelay);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        updateUserHandler.postDelayed(() -> sendUserData(token), retryDelay);
                    }
                });
            });
    }

    private final Handler firebaseTokenHandler = new Handler();

    /**
     * Sends the push token for this install. It waits for the registration and an attached
     * fragment. Unlike the other tasks it builds and queues the request on the calling thread
     * instead of the sync executor.
     */
    public void sendFirebaseToken(String firebaseToken) {
        if (!initDataSent) {
            firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(firebaseToken), retryDelay);
            return;
        }

        if (!isAdded()) {
            firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(firebaseToken), retryDelay);
        } else {
            UpdateApplicationInstallTokenRequestModel requestModel = new UpdateApplicationInstallTokenRequestModel();
            requestModel.deviceUniqueKey = getUniqueId();
            if (requestModel.deviceUniqueKey == null) {
                firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(firebaseToken), retryDelay);
                return;
            }
            requestModel.token = firebaseToken;
            Call<Void> call = FincaApiService.getInstance().updateApplicationInstallToken(requestModel);
            call.enqueue(new Callback<>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if (response.isSuccessful()) {
                        SharedPreferences.Editor spEditor = getSpEditor();
                        // The TokenSentToServer preference is set only after a successful
                        // response.
                        spEditor.putBoolean("TokenSentToServer", true);
                        spEditor.apply();
                    } else {
                        if (response.code() == notAuthorizedStatusCode)
                            firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(firebaseToken), longRetryDelay);
                        else firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(firebaseToken), retryDelay);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    firebaseTokenHandler.postDelayed(() -> sendFirebaseToken(firebaseToken), retryDelay);
                }
            });
        }
    }

    private final Handler introductionDataHandler = new Handler();


    /**
     * Reports how long the introduction took. It waits for the registration and an attached
     * fragment, and sends the duration with the device key.
     */
    public void sendIntroductionPassedData(long duration) {
        if (!initDataSent) {

            introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), retryDelay);
            return;
        }

        if (!isAdded()) {
            introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), retryDelay);
        } else
            syncExecutor.execute(() -> {
                if (Looper.myLooper() == null)
                    Looper.prepare();
                UpdateApplicationInstallIntroductionDataRequestModel requestModel = new UpdateApplicationInstallIntroductionDataRequestModel();
                requestModel.deviceUniqueKey = getUniqueId();
                if (requestModel.deviceUniqueKey == null) {
                    introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), retryDelay);
                    return;
                }
                requestModel.duration = duration;
                Call<Void> call = FincaApiService.getInstance().updateApplicationInstallIntroductionData(requestModel);
                call.enqueue(new Callback<>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        // Nothing is stored on success. Failures retry with the same duration
                        // after 60 s on a 401 and after 5 s otherwise.
                        if (!response.isSuccessful()) {
                            if (response.code() == notAuthorizedStatusCode)
                                introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), longRetryDelay);
                            else
                                introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), retryDelay);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        introductionDataHandler.postDelayed(() -> sendIntroductionPassedData(duration), retryDelay);
                    }
                });
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a switch that was put off earlier; the flag is then cleared.
        if (shouldChangeFragment) {
            changeFragment();
            shouldChangeFragment = false;
        }
    }

    /**
     * Hides the splash and shows the web view fragment. It waits for onResume if the fragment is
     * detached or its state is saved, since a commit after state save throws. It also polls every
     * 100 ms until the web view fragment has been added under its tag.
     */
    private void changeFragment() {
        if (!isAdded() || isStateSaved()) {
            shouldChangeFragment = true;
            return;
        }

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // The slide animations apply to the hide and show in this transaction.
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        SharedPreferences sp = this.getSp();
        boolean shouldShowIntroductionFragment = sp.getBoolean("ShouldShowIntroductionFragmentKey", true);

        // The web view fragment is looked up by the activity's tag. If it is not there yet, the
        // method is retried 100 ms later.
        Fragment fragmentToShow = requireActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.WebViewFragmentTagKey);
        if (fragmentToShow == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::changeFragment, 100);
            return;
        }

        ((WebViewFragment) fragmentToShow).adjustWebviewSize();

        if (fragmentToShow != null) {
            transaction
                    .hide(this) // Hide the current splash fragment
                    .show(fragmentToShow) // Show the web view fragment
                    .commit();
        }
    }

    /**
     * Moves on to the next screen, but only once the logo animation has finished.
     */
    public void startFragmentWhenReady() {
        // If the animation has not ended yet, just wait until it does
        if (!animationFinished)
            return; // Do nothing

        // Otherwise launch the next screen on the UI thread
        requireActivity().runOnUiThread(this::changeFragment);
    }

    /**
     * Called when the splash must be left, whatever state the animation resource is in.
     * Runs exactly once per splash: the timer's and the animation's own end can both fire.
     */
    private void onLogoAnimationFinished() {
        // A second call, from the timer or from the animation end, returns here, so the switch
        // happens only once per view.
        if (animationFinished)
            return;
        animationFinished = true;
        // Removes the timeout once the animation has ended, so it does not fire later.
        splashTimerHandler.removeCallbacks(splashTimedOut);
        // Triggers next action when splash ends
        startFragmentWhenReady();
    }

    /**
     * Only the deep-link task clears its handler's whole queue, so its retries are kept apart from
     * other tasks.
     */
    private final Handler syncDeepLinkClicksHandler = new Handler();

    /**
     * Waits for the install registration, checking every 5 s, before sending stored deep-link
     * clicks.
     */
    public void syncDeepLinkClicks() {
        if (!initDataSent) {
            syncDeepLinkClicksHandler.postDelayed(this::syncDeepLinkClicks, retryDelay);
            return;
        }
        sendDeepLinksToServer();
    }

    /**
     * Sends each stored deep-link click as its own request. A click the server accepts is deleted;
     * any failure clears pending retries and schedules one new pass over every stored click. With
     * no network, a missing device key or an exception, the pass is retried after 5 s.
     */
    private void sendDeepLinksToServer() {
        if (!isAdded()) {
            syncDeepLinkClicksHandler.postDelayed(this::sendDeepLinksToServer, retryDelay);
        } else
            syncExecutor.execute(() -> {
                if (Looper.myLooper() == null)
                    Looper.prepare();
                try {
                    if (isNetworkAvailable()) {
                        // Runs on the executor thread and needs the fragment attached; if it is
                        // not, the exception is recorded below and the pass is retried.
                        DeepLinkClickRepository deepLinkClickRepository = AppDatabase.getDatabase(requireActivity()).deepLinkClicks();
                        List<DeepLinkClickModel> deepLinkClickModelList = deepLinkClickRepository.list();
                        for (int i = 0; i < deepLinkClickModelList.size(); i++) {
                            DeepLinkClickModel deepLinkClickModel = deepLinkClickModelList.get(i);
                            SyncDeepLinkClickRequestModel syncDeepLinkClickRequestModel = new SyncDeepLinkClickRequestModel();
                            syncDeepLinkClickRequestModel.ClientId = deepLinkClickModel.ClientId;
                            syncDeepLinkClickRequestModel.Link = deepLinkClickModel.Link;
                            syncDeepLinkClickRequestModel.ClickedAt = deepLinkClickModel.ClickedAt;
                            syncDeepLinkClickRequestModel.DeviceUniqueKey = getUniqueId();
                            // Requests already queued earlier in this loop keep running; only the
                            // rest of this pass is skipped.
                            if (syncDeepLinkClickRequestModel.DeviceUniqueKey == null) {
                                syncDeepLinkClicksHandler.postDelayed(this::sendDeepLinksToServer, retryDelay);
                                return;
                            }
                            Call<Void> call = FincaApiService.getInstance().syncDeepLinkClicks(syncDeepLinkClickRequestModel);
                            call.enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                                    if (!response.isSuccessful()) {
                                        // One retry pass resends every stored click, so a failed
                                        // click replaces the pass that another one scheduled.
                                        syncDeepLinkClicksHandler.removeCallbacksAndMessages(null);
                                        if (response.code() == notAuthorizedStatusCode)
                                            syncDeepLinkClicksHandler.postDelayed(() -> sendDeepLinksToServer(), longRetryDelay);
                                        else
                                            syncDeepLinkClicksHandler.postDelayed(() -> sendDeepLinksToServer(), retryDelay);
                                    } else
                                        deepLinkClickRepository.remove(deepLinkClickModel);
                                }

                                @Override
                                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                                    // A network failure also replaces any pending pass, so at most
                                    // one retry pass stays queued.
                                    syncDeepLinkClicksHandler.removeCallbacksAndMessages(null);
                                    syncDeepLinkClicksHandler.postDelayed(() -> sendDeepLinksToServer(), retryDelay);
                                }
                            });

                        }
                    } else syncDeepLinkClicksHandler.postDelayed(this::sendDeepLinksToServer, retryDelay);
                } catch (Exception e) {
                    getCrashlytics().recordException(e);
                    syncDeepLinkClicksHandler.postDelayed(this::sendDeepLinksToServer, retryDelay);
                }
            });
    }

    /**
     * Queue for the referrer sync and its retries.
     */
    private final Handler syncBroadcastHandler = new Handler();

    /**
     * Sends the stored install referrer data once per install. It does nothing when the data is
     * empty or already marked synced. It waits for the registration and the device key, checking
     * every 5 s.
     */
    private void syncBroadcastData() {

        if (!isAdded()) {
            syncBroadcastHandler.postDelayed(this::syncBroadcastData, retryDelay);
        } else {
            SharedPreferences sp = getSp();
            boolean alreadySynced = sp.getBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, false);
            String referrerBroadcastData = sp.getString(ReferrerReceiver.BroadCastReceiverKey, "");
            if (!alreadySynced && !referrerBroadcastData.isEmpty()) {
                if (!initDataSent) {
                    syncBroadcastHandler.postDelayed(this::syncBroadcastData, retryDelay);
                } else {
                    UpdateBroadcastReferrerDataRequestModel updateBroadcastReferrerDataRequestModel = new UpdateBroadcastReferrerDataRequestModel();
                    updateBroadcastReferrerDataRequestModel.DeviceUniqueKey = getUniqueId();
                    if (updateBroadcastReferrerDataRequestModel.DeviceUniqueKey == null) {
                        syncBroadcastHandler.postDelayed(this::syncBroadcastData, retryDelay);
                        return;
                    }
                    updateBroadcastReferrerDataRequestModel.Data = referrerBroadcastData;
                    sendBroadcastDataToServer(updateBroadcastReferrerDataRequestModel);
                }
            }
        }
    }

    /**
     * Sends the referrer data and retries the same request: after 60 s on a 401 and after 5 s on
     * other errors or failures. Success sets the synced flag that later launches check before
     * sending again.
     */
    private void sendBroadcastDataToServer(UpdateBroadcastReferrerDataRequestModel requestModel) {
        Call<Void> call = FincaApiService.getInstance().updateBroadcastReferrerData(requestModel);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful()) {
                    if (response.code() == notAuthorizedStatusCode)
                        syncBroadcastHandler.postDelayed(() -> sendBroadcastDataToServer(requestModel), longRetryDelay);
                    else syncBroadcastHandler.postDelayed(() -> sendBroadcastDataToServer(requestModel), retryDelay);
                } else {
                    SharedPreferences.Editor spEditor = getSpEditor();
                    spEditor.putBoolean(ReferrerReceiver.BroadCastReceiverSyncedKey, true);
                    spEditor.apply();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                syncBroadcastHandler.postDelayed(() -> sendBroadcastDataToServer(requestModel), retryDelay);
            }

        });
    }
}
