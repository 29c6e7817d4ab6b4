package norraviostub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import norravio.android.markdown.Injection;
import norravio.android.markdown.data.UserInfoRepository;
import norravio.android.markdown.data.bean.FileEntity;
import norravio.android.markdown.ui.norravio.NorravioFilesRepository;
import norravio.android.sdk.api.ApiManager;
import norravio.android.sdk.api.NorravioApi;
import norravio.android.sdk.exception.ServerException;
import norravio.android.sdk.model.Metadata;
import norravio.android.sdk.model.RegisterBody;
import norravio.android.sdk.model.RegisterPassCodeBody;
import norravio.android.sdk.model.RegisterPhoneBody;
import norravio.android.sdk.model.Sandbox;
import norravio.android.sdk.model.TencentCaptchaResponse;
import norravio.android.sdk.model.VerifyResult;
import norravio.android.sdk.util.MetadataUtils;
import norravio.android.sdk.util.SandboxUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud server stand-in, reached through the app's own API layer (Injection, ApiManager,
 * NorravioApi, NorravioFilesRepository, the download API) with the base URL pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class NorravioStubServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NorravioFilesRepository repo;
    private String sndId;
    private String sndMagic;

    /**
     * The user data is cleared after start has saved the base URL, so the URL is saved again to
     * keep the app's API clients aimed at this run's port.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        UserInfoRepository.getInstance().removeAll();
        UserInfoRepository.getInstance().saveBaseUrl(TestServer.baseUrl());
    }

    /**
     * Stopping also deletes the server's data folder, so uploads and locks from one test never
     * reach the next.
     */
    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** Signs in and opens the user's own library through the app's repository. */
    private void signIn(String user, String password) {
        // The repository is fetched only after TestServer.signIn has saved the token and dropped
        // the cached API clients, so its requests carry the new login. The first sandbox must be
        // the default one, or every later path would refer to another library.
        TestServer.signIn(user, password);
        repo = Injection.provideNorravioFilesRepository();
        Sandbox own = repo.fetchUserInfo().blockingFirst().getSandboxes().get(0);
        assertTrue(own.isIsDefault());
        sndId = SandboxUtils.encodeSandboxId(own);
        sndMagic = SandboxUtils.encodeMagic(own);
    }

    /**
     * RxJava's blockingFirst rethrows a checked error wrapped in a RuntimeException, so the
     * ServerException is the cause; any other cause makes this cast throw ClassCastException.
     */
    private static ServerException cause(RuntimeException e) {
        return (ServerException) e.getCause();
    }

    @Test
    public void signInAndItsErrors() {
        // without a sign-in the files API is refused
        assertEquals("UnAuthorized", cause(assertThrows(RuntimeException.class,
                () -> Injection.provideNorravioAPI().getUserInfoV2().blockingFirst())).getErrorCode());

        // The same account must sign in, then answer getUserInfoV2 with its nickname, which shows
        // that the saved token reaches the files API.
        VerifyResult result = TestServer.signIn("plain@example.com", "plain-pass-1");
        assertEquals("plain@example.com", result.getUserName());
        assertEquals("Plain Pat", Injection.provideNorravioAPI().getUserInfoV2().blockingFirst().getNickName());

        assertEquals("AuthenticationFailed", cause(assertThrows(RuntimeException.class,
                () -> TestServer.signIn("plain@example.com", "wrong-pass"))).getErrorCode());
        assertEquals("NoSuchUser", cause(assertThrows(RuntimeException.class,
                () -> TestServer.signIn("nobody@example.com", "plain-pass-1"))).getErrorCode());
        // A two-factor account is refused without a passcode. The payload names the phone the code
        // went to, and signing in again with the code the server last stored under "sms:" plus the
        // user name succeeds.
        ServerException sms = cause(assertThrows(RuntimeException.class,
                () -> TestServer.signIn("sms@example.com", "sms-pass-1")));
        assertEquals("NeedSmsAuthentication", sms.getErrorCode());
        assertTrue(sms.getPayload().contains("\"phone\""));
        assertEquals("sms@example.com", TestServer.signIn("sms@example.com", "sms-pass-1",
                TestServer.lastCode("sms:sms@example.com")).getUserName());
    }

    @Test
    public void listsAFolderPageByPage() {
        // With four entries a page, seven entries take two requests (4 + 3), so all seven names
        // appear only if listDirectoriesSync follows the paging. Files come in name order, and the
        // folder "sub" comes last at index 6.
        signIn("plain@example.com", "plain-pass-1");
        // seven entries, served four a page
        List<Metadata> list = repo.listDirectoriesSync(sndId, sndMagic, "/notes");
        List<String> names = new ArrayList<>();
        for (Metadata m : list) {
            names.add(MetadataUtils.getDisplayName(m));
        }
        assertEquals("[a-first.md, b-second.md, c-third.md, d-fourth.md, e-fifth.md, picture.png, sub]", names.toString());
        assertTrue(MetadataUtils.isDirectory(list.get(6)));
    }

    @Test
    public void uploadMakesANewVersionWithANewHash() throws Exception {
        signIn("plain@example.com", "plain-pass-1");
        Metadata before = repo.fileSync(sndId, sndMagic, "/Welcome.md");
        File file = new File(tmp.newFolder(), "Welcome.md");
        Files.write(file.toPath(), "# Changed\n".getBytes(StandardCharsets.UTF_8));

        // The local file has the same name as /Welcome.md, so uploading it to "/" replaces that
        // file. The version goes up by exactly one, and a new fetch must return the hash the
        // upload returned.
        Metadata after = repo.uploadFile(new FileEntity(file), sndId, sndMagic, "/");

        assertEquals(before.getVersion() + 1, after.getVersion());
        assertNotEquals(before.getHash(), after.getHash());
        assertEquals(after.getHash(), repo.fileSync(sndId, sndMagic, "/Welcome.md").getHash());
    }

    @Test
    public void uploadBeyondTheTrafficQuotaIsRefused() throws Exception {
        signIn("quota@example.com", "quota-pass-1");
        File file = new File(tmp.newFolder(), "big.md");
        // 5000 zero bytes are more than the quota account may send, so the upload is refused
        // before any new version exists.
        Files.write(file.toPath(), new byte[5000]);
        ServerException e = assertThrows(ServerException.class,
                () -> repo.uploadFile(new FileEntity(file), sndId, sndMagic, "/"));
        assertEquals("TrafficRateExhausted", e.getErrorCode());
    }

    @Test
    public void pathLockedByAnotherLoginIsFileBeingLocked() throws Exception {
        signIn("locked@example.com", "locked-pass-1");
        // The path is seeded as locked by another login, so locking it fails, and the holder's
        // nickname appears both in the error payload and in the file's auxInfo.
        ServerException e = assertThrows(ServerException.class,
                () -> repo.lockFile(sndId, sndMagic, "/Shared plan.md"));
        assertEquals("FileBeingLocked", e.getErrorCode());
        assertTrue(e.getPayload().contains("Colleague Cody"));
        assertEquals("Colleague Cody", repo.fileSync(sndId, sndMagic, "/Shared plan.md").getAuxInfo().getNickName());

        // a free file is locked by this login; its stamp shows in auxInfo
        long stamp = repo.lockFile(sndId, sndMagic, "/Free.md").getOpOrderStamp();
        assertEquals(stamp, repo.fileSync(sndId, sndMagic, "/Free.md").getAuxInfo().getOpOrderStamp());
        repo.unlockFile(sndId, sndMagic, "/Free.md");
    }

    @Test
    public void downloadsIntoTheFileWithProgress() throws Exception {
        signIn("plain@example.com", "plain-pass-1");
        File dest = new File(tmp.newFolder(), "Welcome.md");
        List<long[]> progress = new ArrayList<>();

        // The version argument is the text "null", which fetches the current content. The last
        // progress report must give bytes read and content length both equal to the written file's
        // length, so the whole body arrived.
        repo.downloadFile(sndId, sndMagic, "/Welcome.md", "null", dest,
                (bytesRead, contentLength) -> progress.add(new long[]{bytesRead, contentLength}));

        assertEquals("# Welcome\n\nThis is your cloud folder.\n",
                new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
        long[] last = progress.get(progress.size() - 1);
        assertEquals(dest.length(), last[0]);
        assertEquals(dest.length(), last[1]);

        File missing = new File(dest.getParentFile(), "v99.md");
        // "99" names a version the server does not hold, so the download is refused with
        // ObjectNotFound.
        ServerException e = assertThrows(ServerException.class, () -> repo.downloadFile(sndId, sndMagic,
                "/Welcome.md", "99", missing, (bytesRead, contentLength) -> { }));
        assertEquals("ObjectNotFound", e.getErrorCode());
    }

    @Test
    public void phoneSignUpCompletesThroughItsBodylessCalls() {
        // An empty token is enough here, since sign-up happens before any login exists.
        NorravioApi api = ApiManager.getNorravioAPI(TestServer.baseUrl(), "");
        TencentCaptchaResponse captcha = api.getTencentCaptchaResponse().blockingFirst();
        RegisterPhoneBody phoneBody = new RegisterPhoneBody();
        phoneBody.setPhone("+8613811112222");
        phoneBody.setCustomTicket(captcha.getCustomTicket());
        phoneBody.setReusable(captcha.isReusable());
        phoneBody.setExp(captcha.getExp());
        phoneBody.setSig(captcha.getSig());

        // These two calls return no body, so the test only checks that they complete without
        // error. The code the server last stored under "signup:" plus the phone is used for
        // verification and again in the register body.
        api.sendVerifyRegisterPhoneMsg(phoneBody).test().assertNoErrors().assertComplete();
        String code = TestServer.lastCode("signup:+8613811112222");
        api.verifyRegisterPhone(new RegisterPassCodeBody("+8613811112222", code)).test()
                .assertNoErrors().assertComplete();

        RegisterBody body = new RegisterBody();
        body.setUserName("new@example.com");
        body.setPassword("new-pass-1");
        body.setNickName("Newbie");
        body.setPhone("+8613811112222");
        body.setSignUpPhoneCode(code);
        // Registration must answer with a token and a uid, the same fields a sign-in returns.
        VerifyResult result = api.userRegister(body).blockingFirst();
        assertNotNull(result.getToken());
        assertNotNull(result.getUid());
    }
}
