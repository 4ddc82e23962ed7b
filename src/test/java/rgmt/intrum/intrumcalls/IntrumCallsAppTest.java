package rgmt.intrum.intrumcalls;

import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfiguration;
import org.acra.sender.HttpSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IntrumCallsAppTest {

    @Test
    public void crashReportsArePostedToTheUriOfTheAppsAnnotation() throws Exception {
        CoreConfiguration config = new CoreConfigurationBuilder(RuntimeEnvironment.getApplication()).build();
        assertEquals(BuildConfig.class, config.buildConfigClass());
        HttpSenderConfiguration http = ConfigUtils.getPluginConfiguration(config, HttpSenderConfiguration.class);
        assertEquals("https://reports.example/crash_reports.php", http.uri());
        assertEquals(HttpSender.Method.POST, http.httpMethod());
    }
}
