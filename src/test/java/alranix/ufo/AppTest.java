package alranix.ufo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void copiesSpeechDataOnCreate() throws Exception {
        String gram = new String(Files.readAllBytes(new File(App.speechDataPath, "lm/commands_en.gram").toPath()));
        assertTrue(gram.contains("forward"));
        assertTrue(new File(App.speechDataPath, "hmm/zh").list().length > 0);
    }
}
