/*
 * Turns JSON text from social media APIs, a country lookup and the print server into app models.
 * Media parsers return lists of Media with a path or an id and a video flag, and account parsers
 * fill a UserAccount with a name and a picture. The print server flow runs
 * parseSystemConfiguration, which takes the first configs entry, reads its version and whether HW
 * is present, and then calls parseQueues, which fills printer names, sizes and finishes through
 * getPhotoSizeFromQueue. Most social parsers catch JSON errors and return null or whatever they
 * built so far, while the server parsers let JSONException reach the caller.
 */
package eu.seldevex.photoprints.utils;

import android.util.Log;

import com.facebook.GraphResponse;

import eu.seldevex.photoprints.models.Configuration;
import eu.seldevex.photoprints.models.Media;
import eu.seldevex.photoprints.models.PrinterStatus;
import eu.seldevex.photoprints.models.UserAccount;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static final String TAG = JsonUtil.class.getSimpleName();

    public Configuration mConfiguration;

    /*
     * Get country code from a successful lookup response
     */
    public static String getCountryCode(String jsonString) throws JSONException {
        String result = null;
        JSONObject jsonObject = new JSONObject(jsonString);
        String status = jsonObject.getString("status");
        // Returns countryCode only when status is exactly "success", and null for any other
        // status. A missing status or countryCode key makes getString throw JSONException to the
        // caller.
        if (status.equals("success")) {
            result = jsonObject.getString("countryCode");
            if (result != null && result.length() != 0)
                return result;
        }
        return result;
    }

    /*
     * Parsing json API responses
     */
    private static ArrayList<Media> parseInstagramMedia(JSONObject data) throws JSONException {
        Media media = null;
        ArrayList<Media> listMedia = new ArrayList<Media>();
        String[] filenameArray;
        JSONArray carouselArray;
        JSONObject images;
        JSONObject videos;

        // Returns null when images and videos are both missing or JSON null, and
        // parseInstagramPhotos skips that null. An entry whose type is not carousel, image or
        // video gives an empty list.
        if (!data.isNull("images") || !data.isNull("videos")) {
            // If it's a carousel media then loop through the carousel images
            if (data.getString("type").equals("carousel")) {
                // Each carousel item uses its images block first and falls back to videos only
                // when images is absent; an item with neither is left out.
                carouselArray = data.getJSONArray("carousel_media");
                for (int i=0; i<carouselArray.length(); i++) {
                    if (!carouselArray.getJSONObject(i).isNull("images")) {
                        images = carouselArray.getJSONObject(i).getJSONObject("images");
                        media = getInstagramMedia(images);
                        // The video flag comes from the text after the last dot. A path ending in
                        // clip.mp4 splits to a last piece mp4 and is marked as video, while
                        // clip.mp4?x=1 ends in mp4?x=1 and is not marked here.
                        filenameArray = media.getPath().split("\\.");
                        if (filenameArray[filenameArray.length - 1].equals("mp4")) {
                            media.setVideo(true);
                        }
                        listMedia.add(media);
                    } else if (!carouselArray.getJSONObject(i).isNull("videos")) {
                        videos = carouselArray.getJSONObject(i).getJSONObject("videos");
                        media = getInstagramMedia(videos);
                        filenameArray = media.getPath().split("\\.");
                        if (filenameArray[filenameArray.length - 1].equals("mp4")) {
                            media.setVideo(true);
                        }
                        listMedia.add(media);
                    }
                }
            } else if (data.getString("type").equals("image")) {
                images = data.getJSONObject("images");
                media = getInstagramMedia(images);
                if (media != null) {
                    // Single items take their flag from the type field, not from the file
                    // extension.
                    media.setVideo(false);
                    listMedia.add(media);
                }
            } else if (data.getString("type").equals("video")) {
                videos = data.getJSONObject("videos");
                media = getInstagramMedia(videos);
                if (media != null) {
                    media.setVideo(true);
                    listMedia.add(media);
                }
            }
        } else {
            listMedia = null;
        }
        return listMedia;
    }

    /**
     * Returns a new Media whose path is standard_resolution.url. A missing standard_resolution or
     * url key throws JSONException to the caller.
     */
    public static Media getInstagramMedia(JSONObject jsonObject) throws JSONException {
        Media media = null;
        JSONObject stdRes;
        stdRes = jsonObject.getJSONObject("standard_resolution");
        media = new Media();
        if (stdRes != null) {
            media.setPath(stdRes.getString("url"));
        }
        return media;
    }

    /**
     * Builds one Media per entry of the data array and sets only its id. Callers get null when the
     * response is null, or when reading the JSON or the connection fails.
     */
    public static ArrayList<Media> parseFacebookAlbum(GraphResponse response) {
        JSONObject jsonObject;
        JSONObject data;
        JSONArray jsonArray;
        int size;
        ArrayList<Media> listMedia = new ArrayList<Media>();

        Log.d(TAG, String.valueOf(response));
        if (response == null) {
            listMedia = null;
        } else {
            try {
                jsonObject = response.getJSONObject();
                // The response code is read but not kept. Reading it can throw IOException, which
                // is caught below and turns the whole result into null.
                response.getConnection().getResponseCode();
                jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null) {
                    size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        data = jsonArray.getJSONObject(i);
                        Media media = new Media();
                        media.setId(data.getString("id"));
                        listMedia.add(media);
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                listMedia = null;
            }
        }
        return listMedia;
    }

    /**
     * Returns null for a null response, for a response with no JSON body, or when a needed field
     * is missing. Both name and picture.data.url must be present for an account to come back.
     */
    public static UserAccount parseFacebookAccount(GraphResponse response) {
        UserAccount account = new UserAccount();
        if (response == null) {
            account = null;
        } else {
            JSONObject jsonObject = response.getJSONObject();
            if (jsonObject != null) {
                try {
                    if (jsonObject.getString("name") != null) {
                        account.setName(jsonObject.getString("name"));
                    }
                    JSONObject data = jsonObject.getJSONObject("picture").getJSONObject("data");
                    if (data.getString("url") != null) {
                        account.setProfilePicture(data.getString("url"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    account = null;
                }
            } else {
                account = null;
            }
        }
        return account;
    }

    /**
     * Reads username and profile_picture from the user of the first item in data. On a JSON error
     * the trace is printed and the account is still returned with whatever fields were set before
     * the failure, so a non-null response gives back an account even when parsing fails.
     */
    public static UserAccount parseInstagramAccount(String response) {
        UserAccount account = new UserAccount();
        if (response == null) {
            account = null;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray dataArray = jsonObject.getJSONArray("data");
                JSONObject data = dataArray.getJSONObject(0);
                JSONObject user = data.getJSONObject("user");
                if (user != null) {
                    account.setName(user.getString("username"));
                    account.setProfilePicture(user.getString("profile_picture"));
                } else {
                    account = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return account;
    }

    public static boolean getInstagramPagination(String response) {
        return false;
    }

    /**
     * Flattens every entry of data into one list, so a carousel post adds one Media per carousel
     * item. A null response gives an empty list, and a JSON error keeps the items that were added
     * before it.
     */
    public static ArrayList<Media> parseInstagramPhotos(String response) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        int size;
        ArrayList<Media> listMedia = new ArrayList<Media>();
        if (response != null) {
            try {
                jsonObject = new JSONObject(response);
                jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null) {
                    size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        ArrayList<Media> temp = parseInstagramMedia(jsonObject);
                        // Entries with neither images nor videos come back as null and add
                        // nothing.
                        if (temp != null) {
                            for (Media media : temp) {
                                listMedia.add(media);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listMedia;
    }

    /**
     * Returns response.blog.name, or null when the response is null or any of those keys is
     * missing.
     */
    public static String parseTumblrAccount(String response) {
        JSONObject jsonObject = null;
        String name = null;

        if (response != null) {
            try {
                jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("response");
                jsonObject = jsonObject.getJSONObject("blog");
                name = jsonObject.getString("name");
                if (name == null) {
                    name = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Reads only the first post in response.posts, and each of its photos adds the url of its
     * original_size. An empty posts array or any missing key throws inside the try and leaves the
     * list as built so far, possibly empty.
     */
    public static ArrayList<Media> parseTumblrImages(String response) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        ArrayList<Media> listMedia = new ArrayList<Media>();
        if (response != null) {
            try {
                jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("response");
                jsonArray = jsonObject.getJSONArray("posts");
                jsonObject = jsonArray.getJSONObject(0);
                jsonArray = jsonObject.getJSONArray("photos");
                if (jsonArray != null) {
                    for (int i=0; i<jsonArray.length(); i++) {
                        Media media = new Media();
                        jsonObject = jsonArray.getJSONObject(i).getJSONObject("original_size");
                        if (jsonObject != null) {
                            String photoUrl = jsonObject.getString("url");
                            if (photoUrl != null) {
                                media.setPath(photoUrl);
                                listMedia.add(media);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listMedia;
    }

    /**
     * Every post in response.posts must have video_url. The first post without it throws and ends
     * the loop, and the videos already collected are kept. Each collected Media is flagged as a
     * video.
     */
    public static ArrayList<Media> parseTumblrVideos(String response) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        ArrayList<Media> listMedia = new ArrayList<Media>();
        if (response != null) {
            try {
                jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("response");
                jsonArray = jsonObject.getJSONArray("posts");

                if (jsonArray != null) {
                    for (int i=0; i<jsonArray.length(); i++) {
                        Media media = new Media();
                        jsonObject = jsonArray.getJSONObject(i);
                        String videoUrl = jsonObject.getString("video_url");
                        if (videoUrl != null) {
                            media.setVideo(true);
                            media.setPath(videoUrl);
                            listMedia.add(media);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listMedia;
    }

    /**
     * Splits a queue name at its first and last dashes: the text after the last dash is the print
     * size, and the text between the two dashes is the printer. For example a-P1-4x6 gives printer
     * P1 and size 4x6, and a-Big-P-6x8 gives printer Big-P. A name with fewer than two dashes
     * makes substring throw. Printer one must already be set because its name is compared first;
     * any other printer is stored as printer two and its size goes on the second list.
     */
    private static Configuration getPhotoSizeFromQueue(Configuration configuration, String queue) {
        String size = queue.substring(queue.lastIndexOf("-") + 1);
        String printer = queue.substring(queue.indexOf("-") + 1, queue.lastIndexOf("-"));

        if (configuration.getPrinterNameOne().equals(printer)) {
            configuration.getListPrintSizes().add(size);
        } else {
            configuration.setPrinterNameTwo(printer);
            configuration.getListPrintSizesTwo().add(size);
        }
        return configuration;
    }

    /**
     * Returns the first element of the configs array. An empty array or a missing configs key
     * throws JSONException.
     */
    public static JSONObject parseConfigs(String jsonString) throws JSONException {

        JSONObject jsonObject = new JSONObject(jsonString);
        jsonObject = jsonObject.getJSONArray("configs").getJSONObject(0);

        return jsonObject;
    }

    /**
     * Parses the text of Version up to the first space as a double, so 2.1 beta gives 2.1. A first
     * word that is not a number throws NumberFormatException, which is not a JSONException.
     */
    public static double parseVersionNumber(JSONObject jsonObject) throws JSONException {
        double version = Double.parseDouble(jsonObject.getString("Version").split(" ")[0]);
        return version;
    }

    /**
     * Fills sizes and finishes into configuration and returns it, or returns null when queue1 is
     * absent or null.
     */
    public static Configuration parseQueues(Configuration configuration, JSONObject jsonObject, boolean isVersionSufficient) throws JSONException {
        JSONArray finishesArray;
        // Declared outside the if so that the finishes lookup below can use printer one's name as
        // a key.
        String printerName = null;

        // Without a first queue there is no configuration
        if (!jsonObject.isNull("queue1")) {
            String multiQueue = jsonObject.getString("queue1");
            // Uses the same first-dash to last-dash slice as getPhotoSizeFromQueue, so x-P1-4x6
            // makes P1 printer one. It has to be set before the helper call because the helper
            // compares against it.
            printerName = multiQueue.substring(multiQueue.indexOf("-") + 1, multiQueue.lastIndexOf("-"));
            configuration.setPrinterNameOne(printerName);
            // queue1 also goes through the helper, where it matches printer one and adds its size
            // to the first list.
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue1"));
        } else {
            return null;
        }
        // Queues 2 to 18 are optional and read in number order, so sizes keep the order of their
        // queue numbers. A missing queue, such as queue3, is skipped.
        if (!jsonObject.isNull("queue2")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue2"));
        }
        if (!jsonObject.isNull("queue3")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue3"));
        }
        if (!jsonObject.isNull("queue4")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue4"));
        }
        if (!jsonObject.isNull("queue5")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue5"));
        }
        if (!jsonObject.isNull("queue6")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue6"));
        }
        if (!jsonObject.isNull("queue7")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue7"));
        }
        if (!jsonObject.isNull("queue8")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue8"));
        }
        if (!jsonObject.isNull("queue9")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue9"));
        }
        if (!jsonObject.isNull("queue10")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue10"));
        }
        if (!jsonObject.isNull("queue11")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue11"));
        }
        if (!jsonObject.isNull("queue12")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue12"));
        }
        if (!jsonObject.isNull("queue13")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue13"));
        }
        if (!jsonObject.isNull("queue14")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue14"));
        }
        if (!jsonObject.isNull("queue15")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue15"));
        }
        if (!jsonObject.isNull("queue16")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue16"));
        }
        if (!jsonObject.isNull("queue17")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue17"));
        }
        if (!jsonObject.isNull("queue18")) {
            configuration = getPhotoSizeFromQueue(configuration, jsonObject.getString("queue18"));
        }
        // Finishes are read only for version 2.0 or later. Each printer's finishes come from an
        // object keyed by that printer's name: if P1 has finishes [satin], its list is just satin.
        // If no such object exists, getJSONObject throws and no configuration is returned.
        if (isVersionSufficient) {
            finishesArray = jsonObject.getJSONObject(printerName).getJSONArray("finishes");
            for (int j = 0; j < finishesArray.length(); j++) {
                configuration.getListFinishTypes().add(finishesArray.getString(j));
            }
            // An empty finishes array falls back to matte and glossy. The lists are only appended
            // to, so passing in a reused Configuration would mix in earlier entries.
            if (configuration.getListFinishTypes().size() == 0) {
                configuration.getListFinishTypes().add("matte");
                configuration.getListFinishTypes().add("glossy");
            }
            // A second printer exists only when some queue named a printer other than printer one,
            // and its finishes follow the same rules.
            if (configuration.getPrinterNameTwo() != null) {
                finishesArray = jsonObject.getJSONObject(configuration.getPrinterNameTwo()).getJSONArray("finishes");
                for (int k = 0; k < finishesArray.length(); k++) {
                    configuration.getListFinishTypesTwo().add(finishesArray.getString(k));
                }
                if (configuration.getListFinishTypesTwo().size() == 0) {
                    configuration.getListFinishTypesTwo().add("matte");
                    configuration.getListFinishTypesTwo().add("glossy");
                }
            }
        }
        return configuration;
    }

    /**
     * True when the HW key is present and not JSON null, whatever its value.
     */
    public static boolean parseVersionSufficient(JSONObject jsonObject) throws JSONException {

        return !jsonObject.isNull("HW") ? true : false;
    }

    /**
     * Chains the steps in order: the first configs entry, then its version, then whether HW is
     * present, then the queues. The result is null when queue1 is absent.
     */
    public static Configuration parseSystemConfiguration (String jsonString) throws JSONException {
        Configuration configuration = null;
        JSONObject jsonObject = parseConfigs(jsonString);

        // check system version
        double version = parseVersionNumber(jsonObject);

        // parse system queues
        configuration = new Configuration();
        configuration.setVersionSufficient(parseVersionSufficient(jsonObject));

        // The version number, not the HW flag, decides whether finishes are read: 1.9 skips them,
        // while 2.0 and above read them.
        if (version < 2.0) {
            configuration = parseQueues(configuration, jsonObject, false);
        } else {
            configuration = parseQueues(configuration, jsonObject, true);
        }
        return configuration;
    }

    /**
     * Builds one PrinterStatus per entry of printers. Every field is read with getString, so an
     * entry missing any of these keys throws JSONException and the whole call fails.
     */
    public static ArrayList<PrinterStatus> parsePrinterStatus(String jsonString) throws JSONException {

        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray jsonArray;
        ArrayList<PrinterStatus> listPrinterStatuses = new ArrayList<PrinterStatus>();
        String[] filterActiveStatuses = {"Idle", "Printing"};

        jsonArray = jsonObject.getJSONArray("printers");
        for (int i=0; i<jsonArray.length(); i++) {
            PrinterStatus printerStatus = new PrinterStatus();
            jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.getString("Name") != null) {
                printerStatus.setPrinterName(jsonObject.getString("Name"));
            }
            if (jsonObject.getString("ServerName") != null) {
                printerStatus.setServerName(jsonObject.getString("ServerName"));
            }
            if (jsonObject.getString("Time") != null) {
                printerStatus.setTime(jsonObject.getString("Time"));
            }
            if (jsonObject.getString("StatusString") != null) {
                printerStatus.setStatus(jsonObject.getString("StatusString"));
            }
            if (jsonObject.getString("FirmwareVer") != null) {
                printerStatus.setFirmwareVersion(jsonObject.getString("FirmwareVer"));
            }
            if (jsonObject.getString("PaperType") != null) {
                printerStatus.setPaperType(jsonObject.getString("PaperType"));
            }
            if (jsonObject.getString("RemainingMedia") != null) {
                printerStatus.setRemainingMedia(jsonObject.getString("RemainingMedia"));
            }
            if (jsonObject.getString("LastPrinterStatusChange") != null) {
                printerStatus.setLastStatusChange(jsonObject.getString("LastPrinterStatusChange"));
            }
            // check if printer status is "active"
            printerStatus.setActive(false);
            // A printer is active when its status text contains Idle or Printing, and the check is
            // case-sensitive. Printing page 2 is active, but idle or Offline is not.
            for (String active : filterActiveStatuses) {
                if (printerStatus.getStatus().contains(active)) {
                    printerStatus.setActive(true);
                    break;
                }
            }
            listPrinterStatuses.add(printerStatus);
        }
        return listPrinterStatuses;
    }
}
