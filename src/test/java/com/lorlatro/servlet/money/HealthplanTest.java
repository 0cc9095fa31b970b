/*
 * Walks both health plan servlets through their three steps: the blank category form, the weighted
 * categories, and the calculated scores. The lowercase path is the lorlatro servlet and the
 * capitalised one is the zentetec servlet. Both render the same templates, so the same field names
 * and ranking text appear in each.
 */
package com.lorlatro.servlet.money;

import static com.lorlatro.money.WebApp.post;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lorlatro healthplan and the zentetec Healthplan share their three templates. */
public class HealthplanTest {

    static void has(String page, String... texts) {
        for (String t : texts) assertTrue(t + " in " + page, page.contains(t));
    }

    @Test
    public void lorlatroThreeSteps() throws Exception {
        has(post("/servlet/healthplan"), "Mental health (inpatient)", "name=\"weighted\"");
        // Numeric field names carry category weights. The next page names its rating inputs hp
        // plus a digit 1 to 3 plus the category key, for example hp33 for key 3.
        has(post("/servlet/healthplan", "weighted", "1", "0", "2", "1", "1", "2", "0", "3", "2"),
            "name=hp10", "name=hp33", "name=\"calculated\"");
        String page = post("/servlet/healthplan", "calculated", "1", "hp10", "3", "hp11", "2", "hp13", "1", "hp20", "1",
                           "hp21", "3", "hp23", "3", "hp30", "2", "hp31", "2", "hp33", "2");
        has(page, "Tie<br>Score: 10", "First Choice<br>Score: 11");
    }

    @Test
    public void zentetecScoresEveryCategory() throws Exception {
        has(post("/servlet/Healthplan"), "Mental health (inpatient)", "name=\"weighted\"");
        // With category keys 5, 10 and 15 the rating names become hp15 through hp315, so
        // multi-digit keys are appended as they are.
        has(post("/servlet/Healthplan", "weighted", "1", "5", "2", "10", "2", "15", "1"), "name=hp15", "name=hp315");
        String page = post("/servlet/Healthplan", "calculated", "1", "5", "2", "10", "2", "15", "1",
                           "hp15", "3", "hp110", "1", "hp115", "1", "hp25", "1", "hp210", "3", "hp215", "3",
                           "hp35", "2", "hp310", "2", "hp315", "2");
        int first = page.indexOf("First Choice<br>Score: 11"), second = page.indexOf("Second Choice<br>Score: 10"),
            third = page.indexOf("Third Choice<br>Score: 9");
        // The ratings give scores of 11, 10 and 9. The page is expected to list the Third Choice
        // block first, then First, then Second.
        assertTrue(page, third > 0 && third < first && first < second);
    }
}
