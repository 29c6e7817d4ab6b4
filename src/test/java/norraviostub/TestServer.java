package norraviostub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;

import norravio.android.markdown.data.UserInfoRepository;
import norravio.android.sdk.api.ApiManager;
import norravio.android.sdk.api.NorravioApi;
import norravio.android.sdk.model.LoginBody;
import norravio.android.sdk.model.TencentCaptchaResponse;
import norravio.android.sdk.model.VerifyResult;

import org.robolectric.RuntimeEnvironment;

/**
 * For tests: runs the cloud server stand-in in-process on a free loopback port with a fresh copy
 * of stubs/norraviostub/users.json's data, and points the app at it through its own base-URL
 * setting. Use under RobolectricTestRunner:
 * <pre>
 *   &#64;Before  TestServer.start();  TestServer.signIn("plain@example.com", "plain-pass-1");
 *   &#64;After   TestServer.stop();
 * </pre>
 */
public final class TestServer {

    private static File dataDir;
    private static String baseUrl;

    private TestServer() {
    }

    /**
     * Starts the server (stopping one still running), saves its URL as key.BASE_URL and drops the
     * cached API clients. Returns the base URL, e.g. "http://127.0.0.1:40123/".
     */
    public static String start() throws IOException {
        return start(new File(NorravioStubServer.DEFAULT_USERS_FILE));
    }

    /** As {@link #start()}, seeded from {@code usersFile} instead of users.json. */
    public static String start(File usersFile) throws IOException {
        stop();
        dataDir = Files.createTempDirectory("norraviostub").toFile();
        int port = NorravioStubServer.start(0, dataDir, usersFile);
        baseUrl = "http://127.0.0.1:" + port + "/";
        UserInfoRepository.init(RuntimeEnvironment.getApplication());
        UserInfoRepository.getInstance().saveBaseUrl(baseUrl);
        ApiManager.forceReleaseApis();
        return baseUrl;
    }

    public static String baseUrl() {
        return baseUrl;
    }

    /**
     * Signs in as the sign-in screen does (login captcha ticket, then mcmd/loginV2 through the
     * app's NorravioApi), saves user name and token as its caller does, and renews the API
     * clients, which then send HttpConfig's Authorization. For two-factor accounts pass the
     * passcode (authenticator: the fixed one in users.json; SMS/WeChat: {@link #lastCode}).
     */
    public static VerifyResult signIn(String userName, String password, String passcode) {
        ApiManager.forceReleaseApis();
        NorravioApi api = ApiManager.getNorravioAPI(baseUrl, "");
        TencentCaptchaResponse captcha = api.getLoginTencentCaptchaResponse(userName).blockingFirst();
        VerifyResult result = api.mobileLoginV2(new LoginBody(userName, password, passcode,
                captcha.getCustomTicket(), captcha.getExp(), captcha.getSig(), captcha.isReusable(),
                null, null)).blockingFirst();
        UserInfoRepository.getInstance().saveUsernameAndToken(result.getUserName(), result.getToken());
        ApiManager.forceReleaseApis();
        return result;
    }

    public static VerifyResult signIn(String userName, String password) {
        return signIn(userName, password, null);
    }

    /** The SMS/WeChat code the server last "sent" ("signup:+86…", "sms:user", "wechat:user"). */
    public static String lastCode(String key) {
        return NorravioStubServer.lastCode(key);
    }

    /** Stops the server and removes its data folder; the base-URL setting stays. */
    public static void stop() {
        NorravioStubServer.stop();
        ApiManager.forceReleaseApis();
        if (dataDir != null) {
            try {
                Files.walk(dataDir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            } catch (IOException ignored) {
                // a temp folder left behind is harmless
            }
            dataDir = null;
        }
    }
}
