/*
 * Sends one form-encoded HTTP POST to a single fixed endpoint and lets subclasses fill the request
 * and read the reply. A subclass adds parameters through addValuePair inside doPostValue and reads
 * the stored response inside doResult. execute runs these steps in order: it builds the shared
 * client once, creates the POST, calls doPostValue, encodes the pairs as UTF-8, sends the request,
 * records the status, then calls doResult. The HttpClient and the isNetNormal/netState status are
 * static, so all instances share them and the most recent execute decides their values. The string
 * constants are the parameter keys and action values used in requests and replies.
 */
package com.dalrolor.app.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class NetService {

    public static final String DATA_STR = "data";
    public static final String MESSAGE_STR = "message";
    public static final String ID_STR = "id";
    public static final String STATUS_STR = "status";
    public static final String CATEGORIES_STR = "categoriesData";
    public static final String RECOMMEND_STR = "recommendData";
    public static final String KIDDATA_STR = "kidData";
    public static final String DESC_STR = "desc";
    public static final String AGE_STR = "age";
    public static final String PRICE_STR = "price_str";
    public static final String SIZE_TEXT_STR = "size_text";
    public static final String ACTION = "ac";

    public static final int DATE_SIZE_HOT_APPLICATION = 6;
    public static final int DATE_SIZE_SORT_APPLICATION = 10;
    public static final String ORDER_STR = "order";
    public static final String KEYWORD_STR = "keyword";
    public static final String SIZE_STR = "size";
    public static final String CURPAGE_STR = "curpage";
    public static final String SCORE_STR = "score";
    public static final String PAGE_STR = "page";
    public static final String PERPAGE_STR = "perpage";
    public static final String DATELINE_STR = "dateline";
    public static final String ICON_STR = "icon";
    public static final String SID_STR = "sid";
    public static final String URL_STR = "url";
    public static final String SUBJECT_STR = "subject";

    public static final String CONTENT_STR = "content";
    public static final String INTRODUCE_STR = "introduce_short";
    public static final String DOWNLOAD_NUM_STR = "download_num";
    public static final String DOWNLOAD_STR = "download_url";
    public static final String RATING_STR = "rating";
    public static final String APP_NAME_STR = "app_name";
    public static final String APP_ID_STR = "app_id";
    public static final String VERSION_STR = "version";
    public static final String TAG_NAME_STR = "tag_name";
    public static final String TAG_ID_STR = "tag_id";
    public static final String APP_STR = "app";
    public static final String CATEGORY_NAME_STR = "category_name";
    public static final String CATEGORY_ID_STR = "category_id";
    public static final String OP_STR = "op";
    public static final String CID_STR = "cid";
    public static final String UID_STR = "uid";
    public static final String LANG_STR = "lang";
    public static final String BIRTH_STR = "birth";
    public static final String IMG_STR = "img";
    public static final String EMAIL_STR = "email";
    public static final String PHONE_STR = "phone";
    public static final String QQ_STR = "qq";
    public static final String NICKNAME_STR = "nickname";
    public static final String SEX_STR = "sex";
    public static final String TYPE_STR = "type";

    public static final String BIRTH_YEAR_STR = "birth_year";

    public static final String USERNAME_STR = "username";
    public static final String PASSWORD_STR = "password";

    public static final String SUCCESS_STR = "success";
    public static final String MSG_STR = "msg";

    public static final String ATTACHS_STR = "attachs";
    public static final String ATTACH_URL_STR = "attach_url";
    public static final String CELLPHONE_ID_STR = "cellphone_id";
    public static final String KID_ID_STR = "kid_id";
    public static final String KID_NAME_STR = "kid_name";

    // http
    public static final String APPLICATION_URL = "http://www.app-service.example/familyAppBox.php";
    /**
     * Values for requests to the endpoint; this class never adds any of them itself, so a subclass
     * puts whichever it needs into the pairs from doPostValue.
     */
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_LOST_PASSWORD = "lostPassword";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_FEEDBACK = "feedback";
    public static final String ACTION_CHECK_ANGLE_KID = "checkAngelkid";
    public static final String ACTION_RECOMMEND = "recommend";
    public static final String ACTION_DETAIL_APP = "detail";
    public static final String ACTION_CATEGORYS = "categorys";
    public static final String ACTION_TAGS = "tags";
    public static final String ACTION_CHILD_INFO = "childinfo";
    public static final String ACTION_CAT_SEARCH_APP = "category";
    public static final String ACTION_SEARCH_APP = "search";
    public static final String ACTION_VERSION = "smallAppVersion";
    public static final String ACTION_APP_RATING = "appScore";
    public static final String ACTION_COMMENT_LIST = "commentlist";
    public static final String ACTION_COMMENT = "comment";
    public static final String ACTION_GOOGLE = "googleAppInfo";
    public static final String ACTION_REPORT = "report";
    public static final String FLAG_ANDROIDSESSID = "androidsessid";
    public static final String FLAG_USERID = "userid";

    /**
     * Static status shared by every instance; netState is only written on failure paths, so after
     * a later 200 reply it still holds the last failure message.
     */
    public static boolean isNetNormal = false;
    public static String netState = "";
    /**
     * httppost and response belong to one instance, while httpclient is one static object reused
     * by every instance until shutdown clears it.
     */
    protected HttpPost httppost;
    protected HttpResponse response;
    public  static HttpClient httpclient = null;

    protected String action;
    /**
     * Created in the constructor and never cleared, so pairs added across several execute calls on
     * the same instance are all sent again.
     */
    private List<NameValuePair> nvps;

    /**
     * Milliseconds, as HttpConnectionParams expects: 10 s to connect and 60 s of socket inactivity
     * while reading.
     */
    private final int timeoutConnection = 10000;
    private final int timeoutSocket = 60000;

    /**
     * Starts at 0, which matches none of SUCCESS, FAIL or FAIL_NETWORK until execute or
     * setResultCode runs.
     */
    private int resultCode;

    public NetService() {
        nvps = new ArrayList<NameValuePair>();
    }

    /**
     * Closes the connections of the shared client for all instances; the next init call then
     * builds a new client with the same timeouts.
     */
    public void shutdown() {
        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
            httpclient = null;
        }
    }

    /**
     * Meant to be called from doPostValue, since execute encodes the list right after that call
     * returns.
     */
    protected void addValuePair(BasicNameValuePair nameValuePair) {
        nvps.add(nameValuePair);
    }

    /**
     * Only the first call, or the first after shutdown, builds and configures the client; later
     * calls leave the existing client's settings as they are.
     */
    protected void init() {

        if (httpclient == null) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // Turns off the Expect: 100-continue handshake so the form body goes out with the
            // headers instead of waiting for an interim reply.
            httpParameters.setParameter("http.protocol.expect-continue", false);
            httpclient = new DefaultHttpClient(httpParameters);
        }
    }

    /**
     * Called after httppost is created and before the body is encoded, so pairs added here end up
     * in the request.
     */
    public abstract void doPostValue();

    protected void setValuePair() {

    }

    /**
     * Called whether or not the status was 200, so an implementation should check isNetNormal or
     * the response before reading a body.
     */
    public abstract void doResult();

    /**
     * resultCode becomes SUCCESS whenever no exception escapes, including non-200 replies; any
     * exception from sending, encoding or doResult yields FAIL_NETWORK instead.
     */
    public void execute() {
        init();
        try {

            // Written on every execute because the client is shared and may have been created
            // elsewhere.
            httpclient.getParams().setParameter(
                    "http.protocol.version", HttpVersion.HTTP_1_1);

            httppost = new HttpPost(APPLICATION_URL);

            doPostValue();

            // nvps is never null after construction; with an empty list the POST goes out with no
            // body.
            if (nvps != null && nvps.size() > 0) {

                httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                for (int i = 0; i < nvps.size(); i++) {

                    // only parameter names are logged; values may hold passwords
                    Log.e("", nvps.get(i).getName());

                }

            }
            response = httpclient.execute(httppost);
            if (response != null) {
                // Only exactly 200 counts as normal; other 2xx codes set isNetNormal to false.
                if (response.getStatusLine().getStatusCode() == 200) {
                    isNetNormal = true;
                } else {
                    Log.e("", "not ok");
                    isNetNormal = false;
                    netState = response.getStatusLine().getReasonPhrase();
                    Log.e("", "getReasonPhrase: "
                            + response.getStatusLine().getReasonPhrase());
                }

            } else {
                isNetNormal = false;
                netState = "can not connect to internet";
            }

            doResult();

            // This overwrites any code a subclass set through setResultCode inside doResult.
            resultCode = SUCCESS;

        } catch (Exception e) {
            Log.e("", "ClientProtocolException");
            resultCode = FAIL_NETWORK;
            e.printStackTrace();
        }


    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    /**
     * null before the first execute; afterwards it holds the last response, which may be from a
     * non-200 reply.
     */
    public HttpResponse getResponse() {
        return response;
    }

    public static final int SUCCESS = 1;
    public static final int FAIL = 2;
    public static final int FAIL_NETWORK = 3;

    /**
     * Lines are appended without separators, so an input of "a\nb" returns "ab". The stream is
     * closed in every case. If reading fails partway, the text read so far is returned.
     */
    public String stream2String(InputStream is) {

        BufferedReader reader;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();

    }

}
