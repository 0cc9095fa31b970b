/*
 * Serves a multiple-choice quiz as HTML, built from a per-quiz config file and an HTML template
 * that holds marker comments and __NAME__ placeholders; the page falls back to a generic template
 * that init reads once. init also compiles the regular expressions that every request reuses.
 * doPost loads the config through getQuestions and then takes one of two paths. By default it
 * fills one question block per question with radio-button choices; when step is "result" it fills
 * one result block per question and totals the scored, maximum and passing points, with help from
 * getWrongChoice and getMaxPoints.
 */
import gnu.regexp.RE;
import gnu.regexp.REException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CgiQuiz extends HttpServlet {

	/**
	 * Templates directory from the "templates" init parameter; doPost lists it to find <id>.cfg
	 * and <id>.html.
	 */
	private String dir = null;
	private String genericTmpl = null;
	/**
	 * Contents of the generic template, read once in init and used as the page for any quiz id
	 * that has no .html file of its own.
	 */
	private StringBuffer genericBuffer = null;
	/**
	 * Literal patterns for placeholders and marker comments; each is applied with substitute
	 * (first match only) or substituteAll (every match).
	 */
	private RE quizId_RE;
	private RE qTitle_RE;
	private RE startQuizQuestion_RE;
	private RE endQuizQuestion_RE;
	private RE startQuizResults_RE;
	private RE endQuizResults_RE;
	private RE startQuestion_RE;
	private RE endQuestion_RE;
	private RE startChoice_RE;
	private RE endChoice_RE;
	private RE question_RE;
	private RE questionNumber_RE;
	private RE choice_RE;
	private RE choiceComment_RE;
	private RE radioName_RE;
	private RE radioValue_RE;
	private RE scoredPoints_RE;
	private RE maxPoints_RE;
	private RE passingPoints_RE;
	private RE questionPoints_RE;
	/**
	 * Non-greedy block patterns: each runs from a start marker to the first end marker after it,
	 * ignoring case and spanning newlines, so a template holds one usable block of each kind.
	 */
	private RE stEndquizQues_RE;
	private RE stEndquizResults_RE;
	private RE stEndQuestion_RE;
	private RE stEndChoice_RE;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		genericTmpl = getInitParameter("genericTmpl");
		dir = getInitParameter("templates");
		genericBuffer = new StringBuffer();
		// If the generic template cannot be read, changeToBuffer only logs, and the fallback page
		// stays empty.
		genericBuffer = changeToBuffer(genericBuffer, genericTmpl);

		try {
			quizId_RE = new RE("__QUIZ_ID__");
			qTitle_RE = new RE("__QUIZ_TITLE__");
			startQuizQuestion_RE = new RE("<!-- quiz questions -->");
			endQuizQuestion_RE = new RE("<!-- end quiz questions -->");
			startQuizResults_RE = new RE("<!-- quiz results -->");
			endQuizResults_RE = new RE("<!-- end quiz results -->");
			startQuestion_RE = new RE("<!-- question -->");
			endQuestion_RE = new RE("<!-- end question -->");
			startChoice_RE = new RE("<!-- choice -->");
			endChoice_RE = new RE("<!-- end choice -->");
			question_RE = new RE("__QUESTION__");
			questionNumber_RE = new RE("__QUESTION_NUMBER__");

			choice_RE = new RE("__CHOICE__");
			choiceComment_RE = new RE("__CHOICE_COMMENT__");
			radioName_RE = new RE("__RADIO_NAME__");
			radioValue_RE = new RE("__RADIO_VALUE__");
			scoredPoints_RE = new RE("__SCORED_POINTS__");
			maxPoints_RE = new RE("__MAX_POINTS__");
			passingPoints_RE = new RE("__PASSING_POINTS__");
			questionPoints_RE = new RE("__QUESTION_POINTS__");

			//compilation flags: case-insensitive, dot also matches newlines
			stEndquizQues_RE =
				new RE(
					"<!-- quiz questions -->(.*?)<!-- end quiz questions -->",
					RE.REG_ICASE | RE.REG_DOT_NEWLINE);
			stEndquizResults_RE =
				new RE(
					"<!-- quiz results -->(.*?)<!-- end quiz results -->",
					RE.REG_ICASE | RE.REG_DOT_NEWLINE);
			stEndQuestion_RE =
				new RE(
					"<!-- question -->(.*?)<!-- end question -->",
					RE.REG_ICASE | RE.REG_DOT_NEWLINE);
			stEndChoice_RE =
				new RE(
					"<!-- choice -->(.*?)<!-- end choice -->",
					RE.REG_ICASE | RE.REG_DOT_NEWLINE);

		} catch (REException e) {
			// A compile failure is only logged, and the pattern fields after the failing one stay
			// null.
			log("Error in initializing regular expressions" + e.getMessage());
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		// GET is handled exactly like POST, so the quiz works both as a plain link and as a
		// submitted form.
		doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		res.setContentType("text/html");
		PrintWriter out = res.getWriter();

		String qHtml = "";
		String qFile = "";
		String qTmpl = "";

		// Without a non-empty id no template is filled, and only an empty line is written.
		String id = req.getParameter("id");
		if (null != id && !id.equals("")) {

			//Find the full name of the quiz config file
			String[] files = new File(dir).list();
			// qFile is set as soon as <id>.cfg is found, even when no <id>.html exists; the
			// labelled break fires only when both files are present.
			loop : for (int i = 0; i < files.length; i++) {

				if (files[i].equals(id + ".cfg")) {
					String fName = files[i];
					qFile = dir + "/" + fName;

					//Find the corresponding html file
					for (int j = 0; j < files.length; j++) {
						if (files[j].equals(id + ".html")) {
							String fName1 = files[j];
							qTmpl = dir + "/" + fName1;
							qHtml =
								changeToBuffer(new StringBuffer(), qTmpl)
									.toString();
							break loop;
						}
					}
				}
			} //end loop

			// No quiz-specific template was found, so the generic one is filled instead.
			if (qHtml.equals("")) {
				qHtml = genericBuffer.toString();
			}

			String st = req.getParameter("step");
			if (null == st) {
				st = "";
			}
			if (st.equals("result")) {
				// Removes the whole question section, then only the two result markers, so the
				// contents of the result block stay in place.
				String tmp1 =
					stEndquizQues_RE.substitute(qHtml, "");
				String tmp2 =
					startQuizResults_RE.substitute(tmp1, "");
				String tmp3 =
					endQuizResults_RE.substitute(tmp2, "");

				String tQuestion = "";
				// The full match, markers included, becomes the template that is copied once per
				// question.
				tQuestion =
					stEndQuestion_RE.getMatch(tmp3).toString();

				Vector vQuestions = getQuestions(qFile);
				int qquestions = vQuestions.size();

				// Index 0 of the vector from getQuestions is the title; each later index is a
				// Vector holding the question text followed by its choice strings.
				String cTitle = (String) vQuestions.elementAt(0);
				
				int sofarPoints = 0;
				int maxQPoints = 0;

				String qText = "";
				String resultText = "";

				//i starts with 1, because 0 is the first index
				//and is for the quiz title
				for (int i = 1; i < qquestions; i++) {

					Vector choiceData = (Vector) vQuestions.elementAt(i);

					String questionText = (String) choiceData.elementAt(0);
					
					String strQ = "";
					// Splits on '$' and joins the pieces with "$ ", so each run of dollar signs
					// becomes one sign followed by a space, and leading or trailing signs are
					// dropped; for example "Pay $5" becomes "Pay $ 5". The same rewrite is applied
					// below to choices and comments.
					if (questionText.indexOf('$') > -1) {
						StringTokenizer tkr2 = new StringTokenizer(questionText, "$");
						while (tkr2.hasMoreTokens()) {
							if (strQ.equals("")) {
								strQ = strQ + tkr2.nextToken();
							} else {
								strQ = strQ + "$ " + tkr2.nextToken();								
							}
						}
						questionText = strQ;
					}
					
					String thisQuestion = tQuestion;
					String strI = Integer.toString(i);
					thisQuestion =
						questionNumber_RE.substitute(thisQuestion, strI);
					thisQuestion =
						question_RE.substitute(thisQuestion, questionText);
					
					boolean answered = true;
					int r = 0;
					// Radio q<i> posts a 1-based choice index. With no answer, the lowest-scoring
					// choice is used so that its comment and points still apply. A non-numeric
					// value makes parseInt throw NumberFormatException.
					String ch = req.getParameter("q" + i);
					if (null == ch) {
						ch = "";
						answered = false;
						r = getWrongChoice(choiceData);
					} else {
						r = Integer.parseInt(ch);
					}

					String text1 = (String) choiceData.elementAt(r);
					String choiceText = "";
					String scPoints = "";
					String cComment = "";
					
					// StringTokenizer treats each '~' as a delimiter and merges runs of them, so
					// "Paris~~~5~~~Right" gives "Paris", "5", "Right". An empty field would shift
					// the fields after it.
					StringTokenizer tkr = new StringTokenizer(text1, "~~~");
					while (tkr.hasMoreTokens()) {
						choiceText = tkr.nextToken();
						scPoints = tkr.nextToken();
						cComment = tkr.nextToken();
						
						int dollarINDX = choiceText.indexOf('$');
						int dollarIndx1 = cComment.indexOf('$');
						String strD = "";
						String strD1 = "";
						if (dollarINDX > -1) {
							StringTokenizer tkr2 = new StringTokenizer(choiceText, "$");
							while (tkr2.hasMoreTokens()) {
								if (strD.equals("")) {
									strD = strD + tkr2.nextToken();
								} else {
									strD = strD + "$ " + tkr2.nextToken();								
								}
							}
							choiceText = strD;
						}
						if (dollarIndx1 > -1) {
							StringTokenizer tkr2 = new StringTokenizer(cComment, "$");
							while (tkr2.hasMoreTokens()) {
								if (strD1.equals("")) {
									strD1 = strD1 + tkr2.nextToken();
								} else {
									strD1 = strD1 + "$ " + tkr2.nextToken();								
								}
							}
							cComment = strD1;
						}
					}

					String s;
					// An unanswered question shows a blank choice and 0 points, yet the points of
					// the lowest choice picked above are still added to the total.
					if (answered) {
						s = choice_RE.substitute(thisQuestion, choiceText);
						s = questionPoints_RE.substitute(s, scPoints);
					} else {
						s = choice_RE.substitute(thisQuestion, "");
						s = questionPoints_RE.substitute(s, "0");
					}
					String s2 = choiceComment_RE.substitute(s, cComment);
					resultText = resultText + s2;

					sofarPoints = sofarPoints + Integer.parseInt(scPoints);
					// The best a question can score is its highest-scoring choice.
					int maxPoints = getMaxPoints(choiceData);
					maxQPoints = maxQPoints + maxPoints;
				}

				// Replaces the single question block with all the filled copies.
				String tmpHtml = stEndQuestion_RE.substitute(tmp3, resultText);
				
				DecimalFormat dft = new DecimalFormat("##.##");
				// The passing mark is 70% of the maximum, shown with at most two decimals: a
				// maximum of 12 gives "8.4", and 10 gives "7".
				String passingPoints = dft.format(maxQPoints * .7);
				
				String strS = Integer.toString(sofarPoints);
				String strM = Integer.toString(maxQPoints);
			
				tmpHtml = scoredPoints_RE.substitute(tmpHtml, strS);
				tmpHtml = maxPoints_RE.substitute(tmpHtml, strM);
				tmpHtml = passingPoints_RE.substitute(tmpHtml, passingPoints);
				tmpHtml = quizId_RE.substituteAll(tmpHtml, id);
				tmpHtml = qTitle_RE.substituteAll(tmpHtml, cTitle);
				
				qHtml = tmpHtml;

			} else {

				// The question step removes the results section and keeps the contents of the
				// question section.
				String tmp1 = stEndquizResults_RE.substitute(qHtml, "");
				String tmp2 = startQuizQuestion_RE.substitute(tmp1, "");
				String tmp3 = endQuizQuestion_RE.substitute(tmp2, "");

				//Questions Section
				String quesHtml = stEndQuestion_RE.getMatch(tmp3).toString();
				String tChoiceText = stEndChoice_RE.getMatch(tmp3).toString();

				Vector vQuestions = getQuestions(qFile);

				int qquestions = vQuestions.size();

				String qText = "";
				String cTitle = (String) vQuestions.elementAt(0);

				//i starts with 1, because 0 is the first index
				//and is for the quiz title
				for (int i = 1; i < qquestions; i++) {

					Vector v = (Vector) vQuestions.elementAt(i);
					int choicesQnty = v.size();
					String ques = (String) v.elementAt(0);
					
					String strQ = "";
					if (ques.indexOf('$') > -1) {
						StringTokenizer tkr2 = new StringTokenizer(ques, "$");
						while (tkr2.hasMoreTokens()) {
							if (strQ.equals("")) {
								strQ = strQ + tkr2.nextToken();
							} else {
								strQ = strQ + "$ " + tkr2.nextToken();								
							}
						}
						ques = strQ;
					}
					
					String s2 = quesHtml;
					String strI = Integer.toString(i);
					s2 = questionNumber_RE.substitute(s2, strI);
					s2 = question_RE.substitute(s2, ques);

					String s3 = "";
					String choiceText = "";
					String cComment = "";

					String cquestions = "";

					String text1 = "";
					// x counts choices from 1 and is also the radio value posted back, so the
					// value parsed in the result step selects this same element.
					for (int x = 1; x < choicesQnty; x++) {

						text1 = (String) v.elementAt(x);
						StringTokenizer tkr = new StringTokenizer(text1, "~~~");
						while (tkr.hasMoreTokens()) {
							choiceText = tkr.nextToken();
							String scPoints = tkr.nextToken();
							cComment = tkr.nextToken();
							
							int dollarINDX = choiceText.indexOf('$');
							int dollarIndx1 = cComment.indexOf('$');
							String strD = "";
							String strD1 = "";
							if (dollarINDX > -1) {
								StringTokenizer tkr2 = new StringTokenizer(choiceText, "$");
								while (tkr2.hasMoreTokens()) {
									if (strD.equals("")) {
										strD = strD + tkr2.nextToken();
									} else {
										strD = strD + "$ " + tkr2.nextToken();								
									}
								}
								choiceText = strD;
							}
							if (dollarIndx1 > -1) {
								StringTokenizer tkr2 = new StringTokenizer(cComment, "$");
								while (tkr2.hasMoreTokens()) {
									if (strD1.equals("")) {
										strD1 = strD1 + tkr2.nextToken();
									} else {
										strD1 = strD1 + "$ " + tkr2.nextToken();								
									}
								}
								cComment = strD1;
							}
						}

						String s4 =
							choice_RE.substitute(tChoiceText, choiceText);
						s4 =
							radioName_RE.substitute(s4, "q" + i);
						String s5 = "";
						// The first choice is pre-checked, so a submitted form normally sends a
						// value for every question.
						if (1 == x) {
							s5 = radioValue_RE.substitute(s4, "\"1\" CHECKED");
						} else {
							String strX = "\"" + Integer.toString(x) + "\"";
							s5 = radioValue_RE.substitute(s4, strX);
						}
						s3 = s3 + s5;
					}

					// Replaces the choice block inside this question's copy with the filled
					// choices.
					String s7 =	stEndChoice_RE.substitute(s2, s3);
					qText = qText + s7;
				}

				String tmpHtml = stEndQuestion_RE.substitute(tmp3, qText);

				// Removes the markers left over from the copied blocks.
				tmpHtml = startQuestion_RE.substituteAll(tmpHtml, "");
				tmpHtml = endQuestion_RE.substituteAll(tmpHtml, "");
				tmpHtml = startChoice_RE.substituteAll(tmpHtml, "");
				tmpHtml = endChoice_RE.substituteAll(tmpHtml, "");
				tmpHtml = quizId_RE.substituteAll(tmpHtml, id);
				qHtml = qTitle_RE.substituteAll(tmpHtml, cTitle);
			}
		}
		out.println(qHtml);
	}

	//Get the index of the choice with the lowest points
	public final int getWrongChoice(Vector v) {
		int wrongChoice = 1;

		int lowestPoints = 0;
		int points = 0;
		int choices = v.size();

		for (int z = 1; z < choices; z++) {
			String t2 = (String) v.elementAt(z);
			StringTokenizer tkr2 = new StringTokenizer(t2, "~~~");
			String ch = "";
			String scPoints = "";
			String cMent = "";
			while (tkr2.hasMoreTokens()) {

				ch = tkr2.nextToken();
				scPoints = tkr2.nextToken();
				cMent = tkr2.nextToken();
			}

			// After the loop, scPoints holds the points field of the last triple in the entry.
			points = Integer.parseInt(scPoints);
			if (1 == z) {
				lowestPoints = points;
			}
			if (points < lowestPoints) {
				wrongChoice = z;
				lowestPoints = points;
			}
		}
		return wrongChoice;
	}

	//Get the highest points of any choice
	public final int getMaxPoints(Vector v) {
		int points = 0;
		int maxPoints = 0;

		int choices = v.size();
		for (int z = 1; z < choices; z++) {
			String t2 = (String) v.elementAt(z);
			StringTokenizer tkr2 = new StringTokenizer(t2, "~~~");
			String ch = "";
			String scPoints = "";
			String cMent = "";
			while (tkr2.hasMoreTokens()) {
				ch = tkr2.nextToken();
				scPoints = tkr2.nextToken();
				cMent = tkr2.nextToken();
			}

			points = Integer.parseInt(scPoints);
			if (points > maxPoints) {
				maxPoints = points;
			}
		}
		return maxPoints;
	}

	//Get the questions and the choices, and put each one
	//in the appropriate Vector
	public final Vector getQuestions(String fName) {
		Vector vQuestions = new Vector();
		try {
			BufferedReader br = new BufferedReader(new FileReader(fName));
			String s = null;
			String cTitle = "";
			// True until the first non-blank line has been read. That line becomes the title:
			// everything after its first ':', or the whole line if it has none.
			boolean titleSet = true;
			while ((s = br.readLine()) != null) {
				if (null != s && !s.equals("")) {
					if (titleSet) {
						int eq = s.indexOf(':');
						
						String title = s.substring(eq + 1);
						titleSet = false;
						cTitle = title;
						vQuestions.add(cTitle);
						continue;
					} else {
						Vector v = new Vector();
						String question = "";
						String choiceData = "";
						String choiceText = "";
						String scPoints = "";
						String cComment = "";
						String text1 = "";

						boolean first = true;
						// After the title, a non-blank line is a question, and the lines that
						// follow are its choices until a blank line. The question text is stored
						// only together with its first choice.
						question = s;
						// At end of file readLine returns null, and the else branch breaks out of
						// this loop.
						while ((text1 = br.readLine()) != "") {
							if (null != text1 && !text1.equals("")) {
								// Choice lines are "text|points|comment"; the text must not
								// contain '|', nor '~', which the later tokenizing on "~~~" would
								// split.
								StringTokenizer tkr = new StringTokenizer(text1, "|");
								while (tkr.hasMoreTokens()) {
									choiceText = tkr.nextToken();
									scPoints = tkr.nextToken();
									cComment = tkr.nextToken();
									choiceData =
										choiceText + "~~~" + scPoints + "~~~" + cComment;
								}
								if (first) {
									v.add(question);
									first = false;
								}
								v.add(choiceData);
							} else {
								break;
							}
						}
						vQuestions.add(v);
						continue;
					}
				}
			}
			br.close();
		} catch (IOException e) {
			// On a read error the vector keeps whatever was parsed so far, possibly nothing.
			log("Error in getQuestions()" + e.getMessage());
		}
		return vQuestions;
	}

	//read a file and put it into 
	//a StringBuffer
	public final StringBuffer changeToBuffer(
		StringBuffer sb,
		String fName) {
		// Appends each line followed by "\n", so line endings come out as "\n", and returns the
		// same buffer it was given. On an error it logs and returns whatever was appended before
		// the error.
		try {
			BufferedReader br = new BufferedReader(new FileReader(fName));
			String t = null;
			while ((t = br.readLine()) != null) {
				sb.append(t).append("\n");
			}
			br.close();
		} catch (IOException e) {
			log("Error in changeToBuffer()" + e.getMessage());
		}
		return sb;
	}

	public void destroy() {
		// No resources are held beyond those released by the superclass.
		super.destroy();
	}

}
