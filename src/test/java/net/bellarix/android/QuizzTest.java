/*
 * Drives the quiz feature through the UI as a user would, with Screens and the local backend that
 * Screens.start() launches: the Autres tab, its Quizz button, the quiz list, then a quiz screen.
 * The tests play a quiz through to its score, comment, corrections and replay, and score a quiz
 * with unanswered questions. They also cover the back button's abandon dialog, a quiz that fails
 * to load, HTTP requests made on the UI thread, and a loading dialog when its screen is left
 * early. tapQuiz stores the list's row texts in the quizzes field, and the tests compare against
 * that field.
 */
package net.bellarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.bellarix.android.activity.QuizzActivity;
import net.bellarix.android.activity.Quizz_Questions_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class QuizzTest {

	/** Quiz 1's right answers (1 to 3), as its data on the backend stand-in holds them. */
	private static final int[] QUIZ1 = { 2, 1, 3, 1, 3, 2, 1, 3, 1, 2, 1, 3, 2, 1, 3, 1, 2, 1, 3, 2 };
	/**
	 * Maps an answer number from 1 to 3 to the view that is tapped to give it, at index answer -
	 * 1.
	 */
	private static final int[] ANSWERS = { R.id.clickAnswer1, R.id.clickAnswer2, R.id.clickAnswer3 };

	/**
	 * Filled by each tapQuiz call with the quiz list's row texts, one per quiz; a quiz with no
	 * title reads as an empty string.
	 */
	private List<String> quizzes;

	/** Autres, Quizz, then the quiz on that row of the list, once listed. */
	private Activity tapQuiz(int row) {
		// Every call starts the app anew through Screens.start(), which also resets the count of
		// UI-thread requests.
		Activity autre = Screens.openTab(Screens.start(), "autre");
		Screens.tap(autre.findViewById(R.id.btn_quizz));
		Activity list = Screens.follow(autre);
		ListView lv = list.findViewById(R.id.ListView);
		// The list is filled after a download on another thread, so this polls until there is an
		// adapter with at least one row.
		Screens.waitFor(() -> lv.getAdapter() != null && lv.getCount() > 0);
		quizzes = Screens.rows(lv);
		Screens.tapRow(lv, row);
		// Returns the list rather than the quiz, so the caller opens the started activity itself,
		// as leaveWhileLoading does under its own executor.
		return list;
	}

	/** The quiz on that row of the list, shown at its first question. */
	private Quizz_Questions_Activity openQuiz(int row) {
		Quizz_Questions_Activity quiz = (Quizz_Questions_Activity) Screens.follow(tapQuiz(row));
		// Questions arrive asynchronously, and the "Q1/" prefix shows that the first question is
		// on screen.
		Screens.waitFor(() -> text(quiz, R.id.questionOfNode).startsWith("Q1/"));
		return quiz;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int nextLevel(Activity a) {
		// In these tests the level is 0 before an answer, 1 after answering any of questions 1 to
		// 19, and 2 after answering the last.
		return ((ImageView) a.findViewById(R.id.suivantDansQuestionItem)).getDrawable().getLevel();
	}

	@Test
	public void quizPlayedThroughGivesScoreCommentCorrectionsAndReplay() {
		Quizz_Questions_Activity quiz = openQuiz(0);
		assertEquals(Arrays.asList("Connaissez-vous la Seine-Maritime ?", "Nature et patrimoine", ""), quizzes);
		assertEquals("Connaissez-vous la Seine-Maritime ?", text(quiz, R.id.QuizzQuestionTitre));
		assertEquals("Q1/20 Quel fleuve traverse Rouen ?", text(quiz, R.id.questionOfNode));
		assertEquals("1. La Loire|2. La Seine|3. La Somme",
				text(quiz, R.id.answer1) + "|" + text(quiz, R.id.answer2) + "|" + text(quiz, R.id.answer3));
		ImageView cover = quiz.findViewById(R.id.cover);
		// The cover downloads separately, so the test waits until the drawable reports the 40 px
		// width of the loaded picture.
		Screens.waitFor(() -> cover.getDrawable() != null && cover.getDrawable().getIntrinsicWidth() == 40);
		assertEquals(0, nextLevel(quiz));

		// 17 right answers, then the last three wrong
		for (int i = 0; i < 20; i++) {
			// From question 18 on, QUIZ1[i] % 3 + 1 maps 1→2, 2→3 and 3→1, so it never hits the
			// right answer; for example i = 17 has right answer 1 and taps 2.
			int answer = i < 17 ? QUIZ1[i] : QUIZ1[i] % 3 + 1;
			Screens.tap(quiz.findViewById(ANSWERS[answer - 1]));
			assertEquals(i < 19 ? 1 : 2, nextLevel(quiz));
			Screens.tap(quiz.findViewById(R.id.suivantDansQuestionItem));
			// After the twentieth tap on next the results replace the question, so only the first
			// 19 taps lead to a new question to check.
			if (i < 19)
				assertTrue(text(quiz, R.id.questionOfNode).startsWith("Q" + (i + 2) + "/20 "));
		}
		assertTrue(quiz.findViewById(R.id.score).isShown());
		assertEquals("Vous avez 17/20", text(quiz, R.id.score));
		// The comment comes from a separate score lookup that finishes after the score is shown,
		// hence the wait.
		Screens.waitFor(() -> text(quiz, R.id.scoreComment).equals("Bravo, vous êtes incollable !"));
		Drawable picture = ((ImageView) quiz.findViewById(R.id.scoreImage)).getDrawable();
		assertEquals(40, picture.getIntrinsicWidth());

		Screens.tap(quiz.findViewById(R.id.reponses));
		ListView corrections = quiz.findViewById(R.id.correctionView);
		assertTrue(corrections.isShown());
		List<String> rows = Screens.rows(corrections);
		// One row per question, with the texts of each row joined by " | ": number, question,
		// right answer, then its explanation.
		assertEquals(20, rows.size());
		assertEquals("Q. 1 | Quel fleuve traverse Rouen ? | 2. La Seine | "
				+ "La Seine traverse Rouen avant de rejoindre la mer au Havre.", rows.get(0));
		assertEquals("Q. 20 | Depuis 2005, le centre reconstruit du Havre est inscrit... | "
				+ "2. Au patrimoine mondial de l'UNESCO | "
				+ "Le centre du Havre est inscrit au patrimoine mondial de l'UNESCO depuis 2005.", rows.get(19));

		// Replays the same quiz on this screen, without opening a new activity.
		Screens.tap(quiz.findViewById(R.id.rejouerLeMeme));
		assertTrue(quiz.findViewById(R.id.questionView).isShown());
		assertEquals("Q1/20 Quel fleuve traverse Rouen ?", text(quiz, R.id.questionOfNode));
		assertEquals(0, nextLevel(quiz));
	}

	@Test
	public void unansweredQuestionsScoreNothingAndScoringClearsTheAnswers() {
		Quizz_Questions_Activity quiz = openQuiz(1);
		assertEquals("Q1/20 Quel arbre domine les forêts du département ?", text(quiz, R.id.questionOfNode));
		Screens.tap(quiz.findViewById(R.id.clickAnswer1)); // right; the other 19 stay unanswered
		// Scores without stepping through the questions; the single right answer gives 1/20, and
		// the unanswered ones count for nothing.
		quiz.calculerScore();
		quiz.afficherLesResultats();
		assertEquals("Vous avez 1/20", text(quiz, R.id.score));
		Screens.waitFor(() -> text(quiz, R.id.scoreComment).startsWith("Il faut réviser !"));
		// Scoring a second time gives 0/20 because the first scoring cleared the recorded answers.
		quiz.calculerScore();
		quiz.afficherLesResultats();
		assertEquals("Vous avez 0/20", text(quiz, R.id.score));
	}

	@Test
	public void backAsksToAbandonAndOuiClosesTheQuiz() {
		Quizz_Questions_Activity quiz = openQuiz(0);
		Screens.tap(quiz.findViewById(R.id.back));
		// Robolectric keeps track of the last alert dialog shown, which is the abandon question.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Voulez-vous abandonner ce Quizz ?", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		// The negative button leaves the quiz open, while the neutral button below closes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertFalse(quiz.isFinishing());

		Screens.tap(quiz.findViewById(R.id.back));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.idle();
		assertTrue(quiz.isFinishing());
	}

	@Test
	public void quizWithAnEmptyTitleIsListedAndOneThatDoesNotLoadClosesBackToTheList() {
		Activity list = tapQuiz(2); // quiz 3: no title, and no questions on the server
		assertEquals("", quizzes.get(2));
		Activity quiz = Screens.follow(list);
		// The quiz screen finishes itself once its questions fail to load, so the test polls
		// isFinishing.
		Screens.waitFor(quiz::isFinishing);
	}

	@Test
	public void questionsAndTheNextQuestionsPictureLoadOffTheUiThread() {
		Quizz_Questions_Activity quiz = openQuiz(0);
		Screens.tap(quiz.findViewById(R.id.clickAnswer2));
		Screens.tap(quiz.findViewById(R.id.suivantDansQuestionItem));
		assertTrue(text(quiz, R.id.questionOfNode).startsWith("Q2/20 "));
		// Screens counts the requests whose proxy is chosen on the main looper thread; 0 means the
		// downloads ran on other threads.
		assertEquals(0, Screens.uiThreadRequests());
	}

	/** Opens the screen that from started and leaves it by the system back while it loads. */
	private static Activity leaveWhileLoading(Activity from, Class<? extends Activity> screen) {
		// A paused executor holds the AsyncTask work until runAll, so the loading dialog is still
		// up when back is pressed.
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		// The activity is built here rather than through Screens.follow so that the test keeps its
		// controller and can drive its lifecycle.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		c.get().onBackPressed();
		// Pause, stop and destroy follow the back press as the system would run them.
		c.pause().stop().destroy();
		assertFalse(loading.isShowing());
		downloads.runAll(); // the download ends after the screen has gone
		Screens.idle();
		// Returns the destroyed activity so that the caller can check what the late download left
		// behind.
		return c.get();
	}

	@Test
	public void leavingTheQuizListOrAQuizWhileItLoadsTakesItsDialogAway() {
		leaveWhileLoading(tapQuiz(0), Quizz_Questions_Activity.class);
		Activity autre = Screens.openTab(Screens.start(), "autre");
		Screens.tap(autre.findViewById(R.id.btn_quizz));
		Activity list = leaveWhileLoading(autre, QuizzActivity.class);
		// The download that ended after the list screen was destroyed did not give that list an
		// adapter.
		assertNull(((ListView) list.findViewById(R.id.ListView)).getAdapter());
	}
}
