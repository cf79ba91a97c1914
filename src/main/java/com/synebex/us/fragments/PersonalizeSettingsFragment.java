/*
 * Shows personal preferences as checkboxes plus two spinners, one for download storage and one for
 * the startup screen, and stores them in AppSettings. onCreateView builds the views, the shared
 * info dialog and the startup-screen adapter. onActivityCreated then restores the checkbox states
 * and fills the storage spinner from the available storage roots. A storage choice is saved as
 * soon as it is selected. The checkboxes and startup screen are written only by saveSettings,
 * which also updates download concurrency when on Wi-Fi. Tapping an info icon opens one dialog
 * whose title and text come from that icon.
 */
package com.synebex.us.fragments;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.synebex.us.R;
import com.synebex.us.dialogs.IOSAlertDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import unnamed.AdPolicy;
import unnamed.AppSettings;
import unnamed.CrashlyticsLogger;
import unnamed.CryptoUtils;
import unnamed.DownloadManager;
import unnamed.DownloadStorage;
import unnamed.Logger;

public class PersonalizeSettingsFragment extends BaseMRFragment {

    /**
     * Static logger used by the spinner listener, the storage listing and the concurrency update.
     */
    static Logger sLogger = CrashlyticsLogger.getInstance();

    /**
     * One dialog reused for every info icon; showInfoDialog swaps its title and message before
     * each show.
     */
    private IOSAlertDialog infoDialog;
    private Spinner storageSpinner;
    private Spinner screenSpinner;

    /**
     * Parallel arrays: index i holds the label shown and the root path used for spinner position
     * i.
     */
    private String[] storageLabels;
    private String[] storagePaths;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.personalize_settings_fragment, null);

        // Setup info dialog
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
        builder.setMessage("").setPositiveButtonRes(R.string.common_Close, null);
        infoDialog = builder.build(IOSAlertDialog.DialogSize.DYNAMIC);

        // Setup views
        storageSpinner = (Spinner) rootView.findViewById(R.id.storage_spinner);
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Both arrays stay null until populateStorageSpinner runs. Spinner position
                // matches storagePaths[position] because both arrays are filled in adapter order.
                if (storagePaths != null && storageLabels != null) {
                    String path = storagePaths[position];
                    // DownloadStorage maps the chosen root to the directory that is stored; a null
                    // result only logs and leaves the old setting in place.
                    File stDir = DownloadStorage.getAppStorageDir(new File(path), false);

                    if (stDir == null) {
                        // Error
                        sLogger.error("PersonalizeSettingsFragment", "Something wrong while selecting download directory!!!");
                        return;
                    }

                    AppSettings.setDownloadsStorage(stDir.getAbsolutePath());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        screenSpinner = (Spinner) rootView.findViewById(R.id.screen_spinner);
        // Item positions are what setStartupScreen stores, so reordering these items changes what
        // the saved values mean.
        String items[] = {
                getResources().getString(R.string.sidemenu_section_Browse_Manga__All_Manga),
                getResources().getString(R.string.sidemenu_section_Browse_Manga__Latest_Updates),
                getResources().getString(R.string.sidemenu_section_My_Manga__Favorites),
                getResources().getString(R.string.sidemenu_section_My_Manga__Downloads),
                getResources().getString(R.string.sidemenu_section_My_Manga__Recent)
        };
        // spinner_item draws the closed spinner and spinner_dropdown_item draws each open row, for
        // this and the storage spinner.
        ArrayAdapter<String> screenAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, items);
        screenAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        screenSpinner.setAdapter(screenAdapter);

        // Setup info click event
        rootView.findViewById(R.id.info_tap_back).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_auto_down).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_wifi_max).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_wifi_only).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_storage).setOnClickListener(itemClickListener);

        // Every id registered here shares one listener that reads the view's tag and content
        // description.
        rootView.findViewById(R.id.info_notify_new_chapters).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_auto_down_new_chapter).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_smart_reading).setOnClickListener(itemClickListener);

        rootView.findViewById(R.id.info_screen).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_favorite_sort_last_update).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_viewer_discovery).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_data_reduce).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.info_viewer_volume_navigation).setOnClickListener(itemClickListener);

        // Runs the routine below on each view creation; it catches every Exception itself, so
        // setup goes on whatever happens inside it.
        test();

        // Without premium the box is only disabled: restoreCheckStates still sets its state from
        // settings, and saveSettings still writes it.
        if (!AppSettings.isPremiumActive()) {
            CheckBox autoDown = (CheckBox) rootView.findViewById(R.id.check_auto_down_new_chapter);
            autoDown.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check saved settings
        restoreCheckStates();
    }

    private void showInfoDialog(String title, String msg)
    {
        infoDialog.setTitle(title);
        infoDialog.setMessage(msg);
        infoDialog.show(getActivity());
    }

    View.OnClickListener itemClickListener = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            // Every id takes the default branch, and only ImageView sources open the dialog.
            switch (view.getId()) {
                default:
                    if (view instanceof ImageView) {
                        ImageView imageView = (ImageView) view;
                        // The icon's tag gives the title and its content description gives the
                        // message, so each info icon must have both set.
                        String title = imageView.getTag().toString();
                        String msg = imageView.getContentDescription().toString();

                        showInfoDialog(title, msg);
                    }
                    break;
            }
        }
    };

    /**
     * Each checkbox pairs with one AppSettings getter here and the matching setter in
     * saveSettings; a new option needs both.
     */
    private void restoreCheckStates() {
        View rootView = getView();

        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.check_tap_back);
        checkBox.setChecked(AppSettings.isViewerDoubleBackToExit());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_auto_down);
        checkBox.setChecked(AppSettings.isAutoDownloadNextChapter());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_wifi_only);
        checkBox.setChecked(AppSettings.isDownloadWithWifiOnly());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_wifi_max);
        checkBox.setChecked(AppSettings.isDownloadWithWifiMaximum());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_notify_new_chapters);
        checkBox.setChecked(AppSettings.isFavoriteNotifyNewChapter());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_auto_down_new_chapter);
        checkBox.setChecked(AppSettings.isFavoriteAutoDownloadNewChapter());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_smart_reading);
        checkBox.setChecked(AppSettings.isViewerSmartReading());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_favorite_sort_last_update);
        checkBox.setChecked(AppSettings.isFavoriteSortByLatestUpdate());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_viewer_discovery);
        checkBox.setChecked(AppSettings.isViewerDiscovery());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_data_reduce);
        checkBox.setChecked(AppSettings.isSystemDataReduction());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_viewer_volume_navigation);
        checkBox.setChecked(AppSettings.isViewerVolumeNavigation());

        // Storage selection
        populateStorageSpinner();

        // The stored value is a spinner position and must stay within the five startup items.
        screenSpinner.setSelection(AppSettings.getStartupScreen());
    }

    private void populateStorageSpinner() {
        String curr = AppSettings.getDownloadsStorage();

        HashMap<String, String> dirs = DownloadStorage.getStorageDirs();
        // -1 marks that no root has matched the saved storage setting yet.
        int selected = -1;
        storageLabels = new String[dirs.keySet().size()];
        storagePaths = new String[dirs.keySet().size()];
        int j = 0;
        for (int i = 0; i < dirs.size(); ++i) {
            // Reads the i-th key from a fresh key array on each pass. HashMap order is unspecified
            // but does not change while the map is unchanged, so the labels and paths stay
            // aligned.
            String dir = dirs.keySet().toArray()[i].toString();

            // Get free space
            StatFs stat = new StatFs(dir);
            sLogger.info("PersonalizeSettingsFragment", "Storage: " + dir + ": " + dirs.get(dir));
            sLogger.debug2("PersonalizeSettingsFragment", "Free blocks: " + stat.getFreeBlocks());
            sLogger.debug2("PersonalizeSettingsFragment", "Block size:" + stat.getBlockSize());
            // Free bytes divided by 2^20 give MB: 500,000 free blocks of 4096 bytes is 500000 /
            // 1048576 * 4096 ≈ 1953.1 MB.
            double free = ((double) stat.getFreeBlocks() / Math.pow(2, 20)) * (double) stat.getBlockSize();

            sLogger.debug2("PersonalizeSettingsFragment", "Size: " + free);

            String size;
            // Values above 1024 MB are shown in GB with one decimal, so 1953.1 MB reads 1.9 GB and
            // 900 MB reads 900.0 MB. The default locale picks the decimal separator.
            if (free / 1024 > 1) {
                size = String.format("%.1f GB", free / 1024);
            } else {
                size = String.format("%.1f MB", free);
            }

            storagePaths[j] = dir;
            // The label is the map value, the path, and the localized free label with the size, in
            // that order.
            storageLabels[j] = String.format("%s: %s (%s: %s)", dirs.get(dir), dir, getString(R.string.common_free), size);

            // The saved setting is a directory under the root, so a substring test matches it. If
            // several roots match, the last one wins. If none match (or none is chosen yet, null),
            // the first root is shown selected.
            if (curr != null && curr.contains(dir)) {
                selected = j;
            }

            ++j;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, storageLabels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        storageSpinner.setAdapter(adapter);
        // Setting the selection can fire onItemSelected, which then saves that root as the storage
        // setting.
        storageSpinner.setSelection(Math.max(selected, 0));
    }

    /**
     * Reads the checkboxes through getView(), so it must run while the view exists. Storage is not
     * written here because the spinner listener already saved it.
     */
    public void saveSettings() {
        View rootView = getView();

        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.check_tap_back);
        AppSettings.setViewerDoubleBackToExit(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_auto_down);
        AppSettings.setAutoDownloadNextChapter(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_wifi_only);
        AppSettings.setDownloadWithWifiOnly(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_wifi_max);
        AppSettings.setDownloadWithWifiMaximum(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_notify_new_chapters);
        AppSettings.setFavoriteNotifyNewChapter(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_auto_down_new_chapter);
        AppSettings.setFavoriteAutoDownloadNewChapter(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_smart_reading);
        AppSettings.setViewerSmartReading(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_favorite_sort_last_update);
        AppSettings.setFavoriteSortByLatestUpdate(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_viewer_discovery);
        AppSettings.setViewerDiscovery(checkBox.isChecked());

        checkBox = (CheckBox) rootView.findViewById(R.id.check_viewer_volume_navigation);
        AppSettings.setViewerVolumeNavigation(checkBox.isChecked());

        // Data reduce
        checkBox = (CheckBox) rootView.findViewById(R.id.check_data_reduce);
        AppSettings.setSystemDataReduction(checkBox.isChecked());

        // Runs after the Wi-Fi maximum flag is saved, because updateDownloadConcurrency reads it
        // back from AppSettings.
        updateDownloadConcurrency();

        // Startup screen
        AppSettings.setStartupScreen(screenSpinner.getSelectedItemPosition());
    }

    private void updateDownloadConcurrency() {
        // Acts only on a connected Wi-Fi network, using 4 concurrent downloads when the maximum
        // option is on and 2 when it is off. Other networks leave concurrency unchanged, and a
        // failure is logged as a warning.
        NetworkInfo info = AdPolicy.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            try {
                DownloadManager.getInstance().setConcurrency(
                        AppSettings.isDownloadWithWifiMaximum() ? 4 : 2);
            } catch (Exception e) {
                sLogger.warn("PersonalizeSettingsFragment", e.getMessage());
            }
        }
    }

    // Encrypts a random message and logs the intermediate results
    private void test() {
        try {
            new StringBuilder();
            new StringBuilder();
            // The message is 71 random bytes, one index byte and 32 random bytes, hex-encoded in
            // that order: 142 + 2 + 64 = 208 characters.
            SecureRandom secRandom = new SecureRandom();
            byte[] randomBytes = new byte[71];
            byte[] staticSecretKeyData = new byte[32];
            byte[] someIndexData = new byte[1];
            secRandom.nextBytes(randomBytes);
            secRandom.nextBytes(staticSecretKeyData);
            secRandom.nextBytes(someIndexData);
            // A signed byte mod 8 lies in -7..7, so abs keeps the index in 0..7; for example -13 %
            // 8 is -5, which gives 5.
            someIndexData[0] = (byte) Math.abs(someIndexData[0] % 8);

            String obfuscateMsg = CryptoUtils.bytesToHex(randomBytes) + CryptoUtils.bytesToHex(someIndexData) + CryptoUtils.bytesToHex(staticSecretKeyData);
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Un-encrypted obfuscate msg: " + obfuscateMsg);
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Converted char is: " + CryptoUtils.bytesToHex(someIndexData));
            // When loadSecretKey returns empty, a key is generated and loaded again; a
            // NoSuchAlgorithmException there is printed and the method goes on.
            String secretKey = CryptoUtils.loadSecretKey();
            if (TextUtils.isEmpty(secretKey)) {
                //Generate Key
                try {
                    CryptoUtils.generateAesKey();
                    secretKey = CryptoUtils.loadSecretKey();

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            String encryptedStr = CryptoUtils.encrypt(obfuscateMsg, CryptoUtils.hexToBytes("YOUR_AES_KEY_HEX"));

            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Encrypted string: " + encryptedStr);

            String hmac = "";
            try {
                // The HMAC-SHA256 covers the encrypted string; if it throws, hmac stays empty and
                // the final log line holds the ciphertext alone.
                hmac = CryptoUtils.hmacSha256(CryptoUtils.getSecretKeyMaterial(), encryptedStr);

                CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - HMAC: " + hmac);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Final msg (encrypted + MAC): " + encryptedStr + hmac);
        } catch (Exception e) {
        }
    }
}
