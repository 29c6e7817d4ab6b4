/*
 * Static factories that build API clients from the stored login. Each call reads the base URL and
 * credentials from UserInfoRepository at that moment, so a change of account takes effect on the
 * next call. provideNorravioFilesRepository joins two of these clients in a new repository on
 * every call.
 */
package norravio.android.markdown;

import norravio.android.markdown.data.UserInfoRepository;
import norravio.android.markdown.ui.norravio.NorravioFilesRepository;
import norravio.android.sdk.api.ApiManager;
import norravio.android.sdk.api.NorravioApi;
import norravio.android.sdk.api.NorravioFileApi;
import norravio.android.sdk.download.NorravioDownloadFileApi;
import norravio.android.sdk.internal.HttpConfig;
import norravio.android.sdk.util.StringUtils;

public class Injection {
    public static NorravioApi provideNorravioAPI() {
        return ApiManager.getNorravioAPI(provideUserInfoRepository().getBaseUrl(), provideAuthToken());
    }

    public static NorravioFileApi provideNorravioFileAPI() {
        return ApiManager.getNorravioFileApi(provideUserInfoRepository().getBaseUrl(),
                provideAuthToken());
    }

    public static NorravioDownloadFileApi provideNorravioDownloadAPI(){
        return ApiManager.getNorravioDownloadApi(provideUserInfoRepository().getBaseUrl(),
                provideAuthToken());
    }

    public static String provideAuthToken() {
        UserInfoRepository userInfoRepository = provideUserInfoRepository();
        String username = userInfoRepository.getUsername();
        String machineName = userInfoRepository.getMachineName();
        String token = userInfoRepository.getToken();
        // All three values are needed; e.g. a username and token with an empty machine name return
        // "", so clients get an empty token rather than a partial one.
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(machineName) && StringUtils.isNotEmpty(token)) {
            return HttpConfig.getAuthorization(username, machineName, token);
        }
        return "";
    }

    public static UserInfoRepository provideUserInfoRepository() {
        return UserInfoRepository.getInstance();
    }

    public static NorravioFilesRepository provideNorravioFilesRepository(){
        return new NorravioFilesRepository(provideNorravioAPI(),provideNorravioDownloadAPI());
    }
}
