/*
 * Exposes a Parse "Company" record as normalized values: text is trimmed, blank file paths become
 * null, and unset enum or number fields fall back to fixed defaults. getProductUrlParams turns the
 * raw extraProductUrlParams text into a key/value map. getAllFileKeys gathers the logo and
 * watermark paths, and cleanLocallyCachedData asks DownloadingService to delete each of those
 * paths that the caller did not list as protected.
 */
package io.pridevo.sdk.domain;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.boltsinternal.Task;

import io.pridevo.sdk.services.DownloadingService;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@ParseClassName("Company")
public class CompanyEntity extends BaseEntity {

    public String getName() {
        String name = getString("name");
        if (name != null) {
            name = name.trim();
        } else {
            name = "";
        }
        return name;
    }

    /**
     * An absent, blank or unrecognized status string maps to UNKNOWN, so callers never get null;
     * e.g. " active " parses to ACTIVE, while "paused" gives UNKNOWN.
     */
    public CompanyStatus getStatus() {
        CompanyStatus status = CompanyStatus.fromValue(getString("status"));
        if (status == null) {
            status = CompanyStatus.UNKNOWN;
        }
        return status;
    }

    /**
     * Returns null when trialEndDate is unset; otherwise a fresh Calendar in the device's default
     * time zone, so callers may change it freely.
     */
    public Calendar getTrialEndedAt() {
        Date date = getDate("trialEndDate");
        if (date == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    public boolean isConceptAbility() {
        return getBoolean("conceptAbility");
    }

    public boolean isOrderAbility() {
        return getBoolean("orderAbility");
    }

    public String getLogoFilePath() {
        String path = getString("logoFilePath");
        if (path != null) {
            path = path.trim();
        }
        if (!TextUtils.isEmpty(path)) {
            return path;
        } else {
            return null;
        }
    }

    public String getWatermarkFilePath() {
        String path = getString("watermarkFilePath");
        if (path != null) {
            path = path.trim();
        }
        if (!TextUtils.isEmpty(path)) {
            return path;
        } else {
            return null;
        }
    }

    /**
     * Defaults apply when a field is unset or, for positions, unrecognized: CENTER, alpha 1 and
     * width factor 0.2 for the main watermark, and BOTTOM_RIGHT, 1 and 0.2 for the powered-by
     * mark. Stored numbers are passed through unclamped.
     */
    public WatermarkPosition getWatermarkPosition() {
        WatermarkPosition position = WatermarkPosition.fromValue(getString("watermarkPosition"));
        if (position == null) {
            position = WatermarkPosition.CENTER;
        }
        return position;
    }

    public float getWatermarkAlpha() {
        Number number = getNumber("watermarkAlpha");
        if (number == null) {
            return 1f;
        }
        return number.floatValue();
    }

    public float getWatermarkWidthFactor() {
        Number number = getNumber("watermarkWidthFactor");
        if (number == null) {
            return 0.2f;
        }
        return number.floatValue();
    }

    public WatermarkPosition getWatermarkPoweredbyPosition() {
        WatermarkPosition position = WatermarkPosition.fromValue(getString("watermarkPoweredbyPosition"));
        if (position == null) {
            position = WatermarkPosition.BOTTOM_RIGHT;
        }
        return position;
    }

    public float getWatermarkPoweredbyAlpha() {
        Number number = getNumber("watermarkPoweredbyAlpha");
        if (number == null) {
            return 1f;
        }
        return number.floatValue();
    }

    public float getWatermarkPoweredbyWidthFactor() {
        Number number = getNumber("watermarkPoweredbyWidthFactor");
        if (number == null) {
            return 0.2f;
        }
        return number.floatValue();
    }

    protected String getExtraProductUrlParams() {
        String params = getString("extraProductUrlParams");
        if (params != null) {
            params = params.trim();
        } else {
            params = "";
        }
        return params;
    }

    /**
     * Parses extraProductUrlParams like a query string: every '?' anywhere is removed, pairs are
     * split on '&', and each pair on '='. A key with no '=' maps to "", a later duplicate key
     * overwrites an earlier one, and only the text between the first and second '=' becomes the
     * value. Example: "?ref=app&utm=x&flag" gives {ref=app, utm=x, flag=""}. Nothing is
     * URL-decoded.
     */
    public Map<String, String> getProductUrlParams() {
        Map<String, String> params = new HashMap<String, String>();

        String extraParams = getExtraProductUrlParams();
        extraParams = extraParams.replaceAll("\\?", "");
        if (!extraParams.isEmpty()) {
            String[] pairs = extraParams.split("&");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                int len = keyValue.length;
                if (len > 0) {
                    params.put(keyValue[0], "");
                    if (len > 1) {
                        params.put(keyValue[0], keyValue[1]);
                    }
                }
            }
        }

        return params;
    }

    /**
     * The file keys are read when the background task runs, not when it is scheduled.
     * protectedFilePaths must be non-null whenever a logo or watermark path exists. Example: keys
     * {logo.png, wm.png} with protected {logo.png} sends only wm.png for deletion.
     */
    public Task<Void> cleanLocallyCachedData(Set<String> protectedFilePaths) {
        return Task.callInBackground(() -> {
            Set<String> deletingKeys = new HashSet<>();
            for (String filePath : getAllFileKeys()) {
                if (!protectedFilePaths.contains(filePath)) {
                    deletingKeys.add(filePath);
                }
            }

            DownloadingService.getInstance().deleteLocallyCachedFiles(deletingKeys);

            return null;
        });
    }

    /**
     * A set is used, so identical logo and watermark paths are reported once.
     */
    public Set<String> getAllFileKeys() {
        Set<String> fileKeys = new HashSet<>();
        String fileKey = getLogoFilePath();
        if (fileKey != null) {
            fileKeys.add(fileKey);
        }
        fileKey = getWatermarkFilePath();
        if (fileKey != null) {
            fileKeys.add(fileKey);
        }
        return fileKeys;
    }

}
