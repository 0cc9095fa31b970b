/*
 * Drives the quiz servlet through the embedded webapp: a post with only the quiz id renders the
 * question form, and a post with step=result and the chosen answers renders the scored sheet.
 * Every check is a plain substring match on the returned HTML, so a change to spacing, case or
 * markup in the page breaks it.
 */
import static com.lorlatro.money.WebApp.post;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CgiQuizTest {

    static void has(String page, String... texts) {
        for (String t : texts) assertTrue(t + " in " + page, page.contains(t));
    }

    @Test
    public void quizPageListsEveryQuestionAndChoice() throws Exception {
        has(post("/servlet/CgiQuiz", "id", "money"), "<h2> How much do you know about money?</h2>",
            "name=\"id\" value=\"money\"", "name=\"step\" value=\"result\"",
            "1. You put 100 dollars", "2. Inflation runs at 3%", "3. Which usually carries",
            "name=\"q1\" value=\"1\" CHECKED> More than 102 dollars", "name=\"q2\" value=\"3\"> Less than today",
            "name=\"q3\" value=\"3\"> A federal student loan");
    }

    @Test
    public void answerSheetIsScored() throws Exception {
        // Answers 1, 2 and 2 earn 10, 0 and 5 points, so the total is 15 of 30, below the passing
        // mark of 21.
        has(post("/servlet/CgiQuiz", "id", "money", "step", "result", "q1", "1", "q2", "2", "q3", "2"),
            "Your answer: More than 102 dollars (10 points)<br>\nRight: the interest compounds on itself.",
            "Your answer: The same as today (0 points)", "Your answer: A 30-year mortgage (5 points)",
            "Mortgages usually cost less than cards.", "You scored 15 of 30 points (passing 21).");
        // Answers 1, 3 and 1 each earn the full 10 points, giving 30 of 30.
        has(post("/servlet/CgiQuiz", "id", "money", "step", "result", "q1", "1", "q2", "3", "q3", "1"),
            "You scored 30 of 30 points (passing 21).");
    }
}
