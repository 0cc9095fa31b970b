package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class rankBrokers extends HttpServlet {
	private String fileRoot;
	private String appName;
	private String brokerInfoFile;
	private String brokerBaseURL;
	private String imgBaseURL;
	private String defInTempl;
	private String defOutTempl;
	private Vector rawBrokers = null;
	private Hashtable cache = null;
	private boolean initError = false;
	private final boolean DEBUG = false;

	// a very simple broker data structure
	class BrokerInfo implements Cloneable {
		String name;
		String url;
		boolean serv24hr, touchToneTrade, options,
			treasuries, emailAlerts;
		float accountMin, system, otherTools,
			easeOfUse, price, custServ, moneyRating, research, score;
		int rank;
		boolean tie;
		
		/**
		 * Copies every field so that per-request scoring leaves the loaded data untouched. The new
		 * String calls require name and url to be non-null, which readInfoFromFile guarantees for
		 * every broker it returns.
		 */
		public Object clone() {
			BrokerInfo c = new BrokerInfo();
			
			c.name = new String(this.name);
			c.url = new String(this.url);
			c.serv24hr = this.serv24hr;
			c.touchToneTrade = this.touchToneTrade;
			c.options = this.options;
			c.treasuries = this.treasuries;
			c.emailAlerts = this.emailAlerts;
			c.accountMin = this.accountMin;
			c.system = this.system;
			c.otherTools = this.otherTools;
			c.easeOfUse = this.easeOfUse;
			c.price = this.price;
			c.custServ = this.custServ;
			c.moneyRating = this.moneyRating;
			c.research = this.research;
			c.score = this.score;
			c.rank = this.rank;
			c.tie = this.tie;
			
			return c;
		}
	}

	/**
	 * In-place exchange sort by lowercased name. It runs in O(n²), which is acceptable for a short
	 * broker list.
	 */
	private void alphabetizeBrokers(Vector brokers) {
		int size = brokers.size();

		for (int j = 0; j < size; j++)
			for (int i = j+1; i < size; i++)
				if (((BrokerInfo)brokers.elementAt(i)).name.toLowerCase().
					compareTo(((BrokerInfo)brokers.elementAt(j)).name.toLowerCase()) < 0) {

					// swap pos i and pos j
					BrokerInfo tmp;
					tmp = (BrokerInfo) brokers.elementAt(j);
					brokers.setElementAt(
						(BrokerInfo) brokers.elementAt(i), j);
					brokers.setElementAt(tmp, i);
					tmp = null;
				}
	}
	
	private void doRankingPage(Vector brokers, Properties query)
		throws Exception
	{
		BrokerInfo aBroker = null;
		int systemFactor,
		    otherToolsFactor,
		    easeOfUseFactor,
		    priceFactor,
		    custServFactor,
		    researchFactor;
		float minMoneyRating;
		
		// get user data from input form
		try {
			// Any missing or non-numeric weight throws here, because a null or bad string fails
			// the Integer constructor. All such cases collapse into the single message below.
			systemFactor = (new Integer(query.getProperty("system"))).intValue();
			otherToolsFactor = (new Integer(query.getProperty("othertools"))).intValue();
			easeOfUseFactor = (new Integer(query.getProperty("easeofuse"))).intValue();
			priceFactor = (new Integer(query.getProperty("lowprice"))).intValue();
			custServFactor = (new Integer(query.getProperty("customerservice"))).intValue();
			researchFactor = (new Integer(query.getProperty("research"))).intValue();
			minMoneyRating = (new Float(query.getProperty("minmoneyrating"))).floatValue();
		} catch (Exception e) {
			throw new Exception("ERROR: Invalid or missing parameters");
		}
		
		// filter out brokers with less than the required money rating
		Vector tmpVect = new Vector();
		for (int i = 0; i < brokers.size(); i++) {
			aBroker = (BrokerInfo) brokers.elementAt(i);
			// Keeps brokers whose rating is at least the minimum. Written as a negated less-than,
			// a minimum of NaN keeps every broker.
			if (!(aBroker.moneyRating < minMoneyRating))
				tmpVect.addElement(aBroker);
		}
		// Only the local reference is replaced, so the caller's vector still holds the unfiltered
		// brokers.
		brokers = tmpVect;
		tmpVect = null;

		// calculate weighted score for each broker
		for (int i = 0; i < brokers.size(); i++) {
			aBroker = (BrokerInfo) brokers.elementAt(i);
			
			// Weights may be any integer, including zero or negative. For example, system 4 with
			// weight 2 plus price 1 with weight 3, and all other weights 0, gives a score of 8 + 3
			// = 11.
			aBroker.score = aBroker.system * systemFactor +
				aBroker.otherTools * otherToolsFactor +
				aBroker.easeOfUse * easeOfUseFactor +
				aBroker.price * priceFactor +
				aBroker.custServ * custServFactor +
				aBroker.research * researchFactor;
		}
		
		
		// sort brokers by their scores (high score first)
		for (int j = 0, size = brokers.size(); j < size; j++)
			for (int i = j+1; i < size; i++)
				if (((BrokerInfo)brokers.elementAt(i)).score >
					((BrokerInfo)brokers.elementAt(j)).score) {

					// swap pos i and pos j
					BrokerInfo tmp;
					tmp = (BrokerInfo)brokers.elementAt(j);
					brokers.setElementAt(
						(BrokerInfo)brokers.elementAt(i), j);
					brokers.setElementAt(tmp, i);
					tmp = null;
				}
		
		// assign ranks
		BrokerInfo precBroker = null, curBroker = null;
		if (brokers.size() > 0) {
			((BrokerInfo)brokers.elementAt(0)).rank = 1;
			((BrokerInfo)brokers.elementAt(0)).tie = false;
		}
		// Equal scores share the rank of the first broker in the run, and the next distinct score
		// takes its position number. For example, scores 9, 9, 7 give ranks 1, 1, 3, with the
		// first two marked as tied. Scores are compared with exact float equality.
		for (int i = 1; i < brokers.size(); i++) {
			precBroker = (BrokerInfo) brokers.elementAt(i-1);
			curBroker = (BrokerInfo) brokers.elementAt(i);
			if (curBroker.score == precBroker.score) {
				curBroker.rank = precBroker.rank;
				precBroker.tie = curBroker.tie = true;
			}
			else {
				curBroker.rank = i+1;
				curBroker.tie = false;
			}
		}		
		
		// sort brokers inside each tie position by their name (alphabetical)
		for (int j = 0, size = brokers.size(); j < size; j++)
			for (int i = j+1; i < size; i++)
				if(((BrokerInfo)brokers.elementAt(i)).rank ==
				((BrokerInfo)brokers.elementAt(j)).rank)
				if (((BrokerInfo)brokers.elementAt(i)).name.toLowerCase().
					compareTo(((BrokerInfo)brokers.elementAt(j)).name.toLowerCase()) < 0) {
						// swap pos i and pos j
						BrokerInfo tmp;
						tmp = (BrokerInfo)brokers.elementAt(j);
						brokers.setElementAt(
							(BrokerInfo)brokers.elementAt(i), j);
						brokers.setElementAt(tmp, i);
						tmp = null;
				}
				
		// prepare the broker list for output
		StringBuffer brokerList = new StringBuffer();
		
		// get user's choice of row color
		String altColor = query.getProperty("altColor");
		if (altColor == null || altColor.equals(""))
			altColor = "#FF99FF";
		// escape the color since it is written into an HTML attribute
		altColor = altColor.replace("&", "&amp;").replace("\"", "&quot;")
			.replace("<", "&lt;").replace(">", "&gt;");
		String white = "#FFFFFF";
		
		// patterns for recurring content in the output
		String beginAltColorRow = "<TR BGCOLOR=\"" + altColor + "\">";
		String beginWhiteRow = "<TR BGCOLOR=\"" + white + "\">";
		String font = "<FONT SIZE=\"2\" FACE=\"Verdana,Helvetica,Arial\">";
		String beginCell = "<TD>" + font;
		String beginCell2 = "<TD><FONT SIZE=\"2\" FACE=\"Verdana,Helvetica,Arial\">";
		String endCell = "</FONT></TD>\n";
		String beginImg = "<img src=\"";
		String endImg = ".gif\" alt=\"";
		String beginRow;
		
		String tie;
		
		for (int i = 0; i < brokers.size(); i++) {
			// Row colors alternate, starting with white on the first row.
			beginRow = (i % 2 == 0)? beginWhiteRow : beginAltColorRow;
			aBroker = (BrokerInfo) brokers.elementAt(i);
			tie = aBroker.tie? " (tie)" : "";
			
			brokerList.append(beginRow);
				
			brokerList.append(beginCell + "&#160;" + aBroker.rank + "&#160;" + endCell);
				
			brokerList.append(beginCell2 + "<a href=\"");
			brokerList.append(aBroker.url + "\" target=\"_new\"><B>" + font + aBroker.name + "</FONT></B></a>" + tie + "</TD>");
				
			// The image name is the rating times ten, truncated. For example, 3.5 selects
			// imgBaseURL + "35.gif" with alt text "3.5". The rating files must therefore exist for
			// every tenth step used in the data.
			brokerList.append(beginCell + beginImg + imgBaseURL + (int)(10*aBroker.easeOfUse) + endImg + aBroker.easeOfUse + "\">" + endCell);
			brokerList.append(beginCell + beginImg + imgBaseURL + (int)(10*aBroker.custServ) + endImg + aBroker.custServ + "\">" + endCell);
			brokerList.append(beginCell + beginImg + imgBaseURL + (int)(10*aBroker.system) + endImg + aBroker.system + "\">" + endCell);
			brokerList.append(beginCell + beginImg + imgBaseURL + (int)(10*aBroker.otherTools) + endImg + aBroker.otherTools + "\">" + endCell);
			brokerList.append(beginCell + beginImg + imgBaseURL + (int)(10*aBroker.price) + endImg + aBroker.price + "\">" + endCell);
			brokerList.append(beginCell + beginImg + imgBaseURL + (int)(10*aBroker.moneyRating) + endImg + aBroker.moneyRating + "\">" + endCell);

			brokerList.append("</TR>\n");
		}
		
		// put the string in the userdata table
		query.put("rankedbrokerlist",brokerList.toString());
	}

	public void init(ServletConfig config) throws ServletException {
		// look up needed configuration information
		try {
			Hashtable props = Config.getPropertiesFromConfig();

			// set file root
			fileRoot = (String) props.get("fileroot");
			// With no configured root, all paths below are relative.
			if (fileRoot == null)
				fileRoot = "";
		}
		catch (Exception e) { fileRoot=""; }
		
		appName = "rankbrokers/";
		defInTempl = "rankbrokersform.html";
		defOutTempl= "rankbrokersresult.html";
		brokerInfoFile = fileRoot + appName + "brokerages.txt";
		
		// On failure rawBrokers stays null, and service refuses requests through initError.
		try { rawBrokers = readInfoFromFile(brokerInfoFile); }
		catch (Exception e) {
			System.out.println(
				"Exception: " + e.getMessage());
			initError = true;
		}

		cache = new Hashtable(10);
	}

	// it reads a list of brokers from file "filename";
	// file format is '|' separated fields, each line starting
	// with a label field that is skipped;
	// first line contains the broker names, e.g.
	// names|Broker One|Broker Two|Broker Three
	// following lines contain the broker profiles:
	// 24 hr service?
	// 24hr|1|0|1
	// touch tone tradable?
	// touchtone|1|1|0
	// option trading available?
	// options|0|0|0
	// treasuries available?
	// treasuries|1|0|0
	// e-mail alerts available?
	// emailalerts|0|1|1
	// account minimum
	// accountmin|1000.00|10000.00|00000.00
	// system quality
	// system|1|3|4
	// other tools
	// othertools|2|1|3
	// ease of use
	// easeofuse|3|2|2
	// lowest price overall
	// price|1|5|3
	// customer service
	// custserv|3|2|2
	// money rating
	// moneyrating|4|3|2
	// research
	// research|4|3|2
	// broker urls
	// urls|http://broker-one.example|http://broker-two.example|http://broker-three.example

	// after the broker profile data, we have two more lines:
	// broker base URL
	// http://www.example-site.example/money/best/
	// base URL to locate images
	// http://www.example-site.example/money/img/

	private Vector readInfoFromFile(String filename)
		throws Exception
	{
		Vector theBrokers = new Vector();
		String line;
		StringTokenizer strtok;
		String token = "";

		FileInputStream filein = null;
		try { filein = new FileInputStream(filename); }
		catch (IOException e) {
			throw new Exception(
				"Cannot open file " + filename);
		}
		BufferedReader in = new BufferedReader(
			new InputStreamReader(filein));

		line=""; token="";
		strtok = null;
		BrokerInfo aBroker = null;

		/* PROCESS THE INPUT FILE */
		try {
			// read first line: it contains broker names
			if ((line = in.readLine()) == null)
				throw new Exception();

			// parse it for tokens and store the names
			strtok = new StringTokenizer(line, "|");
			// The number of names on this line fixes the broker count for every following line. A
			// line holding only a label yields an empty list.
			strtok.nextToken(); // skip the row label
			while (strtok.hasMoreTokens()) {
				aBroker = new BrokerInfo();
				aBroker.name = strtok.nextToken().trim();
				theBrokers.addElement(aBroker);
			}

			// read 24 hr service info; same procedure as before
			if ((line = in.readLine()) == null)
				throw new Exception();

			// StringTokenizer merges consecutive '|' characters, so an empty field shifts every
			// later value one column left. Each line needs at least as many values as there are
			// names, and any extras are ignored.
			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++) {
				token = strtok.nextToken().trim();
				boolean available;
				// Only the exact tokens "1" and "0" are accepted after trimming. Anything else
				// aborts the whole load.
				if (token.equals("1"))
					available = true;
				else if (token.equals("0"))
					available = false;
				else throw new Exception();
				((BrokerInfo) theBrokers.elementAt(i)).serv24hr = available;
			}

			// read the touch tone tradable info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++) {
				token = strtok.nextToken().trim();
				boolean available;
				if (token.equals("1"))
					available = true;
				else if (token.equals("0"))
					available = false;
				else throw new Exception();
				((BrokerInfo) theBrokers.elementAt(i)).touchToneTrade = available;
			}

			// read the options available info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++) {
				token = strtok.nextToken().trim();
				boolean available;
				if (token.equals("1"))
					available = true;
				else if (token.equals("0"))
					available = false;
				else throw new Exception();
				((BrokerInfo) theBrokers.elementAt(i)).options = available;
			}

			// read the treasuries available info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++) {
				token = strtok.nextToken().trim();
				boolean available;
				if (token.equals("1"))
					available = true;
				else if (token.equals("0"))
					available = false;
				else throw new Exception();
				((BrokerInfo) theBrokers.elementAt(i)).treasuries = available;
			}

			// read the emailAlerts info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++) {
				token = strtok.nextToken().trim();
				boolean available;
				if (token.equals("1"))
					available = true;
				else if (token.equals("0"))
					available = false;
				else throw new Exception();
				((BrokerInfo) theBrokers.elementAt(i)).emailAlerts = available;
			}

			// read the account minimum info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			// A non-numeric value raises NumberFormatException, which is reported as an invalid
			// data format. A short line surfaces as the generic reading problem instead.
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).accountMin =
					(new Float(strtok.nextToken())).floatValue();

			// read the system quality info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).system =
					(new Float(strtok.nextToken())).floatValue();

			// read the other tools info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).otherTools =
					(new Float(strtok.nextToken())).floatValue();

			// read the ease of use info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).easeOfUse =
					(new Float(strtok.nextToken())).floatValue();

			// read the price info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).price =
					(new Float(strtok.nextToken())).floatValue();

			// read the customer service info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).custServ =
					(new Float(strtok.nextToken())).floatValue();

			// read the money rating info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).moneyRating =
					(new Float(strtok.nextToken())).floatValue();

			// read the research info
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).research =
					(new Float(strtok.nextToken())).floatValue();

			// read the urls
			if ((line = in.readLine()) == null)
				throw new Exception();

			strtok = new StringTokenizer(line, "|");
			token = strtok.nextToken();
			for (int i = 0, size = theBrokers.size(); i < size; i++)
				((BrokerInfo) theBrokers.elementAt(i)).url =
					strtok.nextToken().trim();

			/* FINALLY, READ BROKER BASE URL AND IMAGE BASE URL*/

			// read the broker base url
			if ((brokerBaseURL = in.readLine().trim()) == null)
				throw new Exception();
				
			// read the image base url
			if ((imgBaseURL = in.readLine().trim()) == null)
				throw new Exception();

			in.close();
			filein.close();
			return theBrokers;
		} // end try
		catch (NumberFormatException e) {
			// All failures are rethrown with only the file name, so the original cause is not
			// passed to the caller.
			throw new Exception(
				"Invalid data format in file " + filename);
		}
		catch (Exception e) {
			throw new Exception(
				"Problem reading file " + filename);
		}
	}

	public void service(HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException, IOException
	{
		// Any value, even an empty one, selects the result template and triggers ranking.
		boolean calculated = request.getParameter("calced") != null;
		ServletOutputStream out = response.getOutputStream();
		response.setContentType("text/html");

		// Set only when the initial data load failed. A failed refresh leaves it false.
		if (initError) {
			out.print("Error during servlet initialization. Please notify the webmaster.");
			return;
		}
		
		// on request, clear the template cache and reload the broker data
		if (request.getParameter("refresh") != null ||
		    request.getParameter("_refresh") != null) {
			cache = new Hashtable(10);
			// If the reload throws, the assignment never happens and the previously loaded brokers
			// stay in use. The template cache has already been cleared by then.
			try { rawBrokers = readInfoFromFile(brokerInfoFile); }
			catch (Exception e) {
				out.print(
				"Error refreshing data. Please notify the webmaster.");
				return;
			}
		}
		
		// this is for use by form input templates, which may want
		// to reflect data imported from a previous input form
		Properties query = new Properties();
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = (String) paramNames.nextElement();
			// Every parameter is stored HTML-escaped, including the values later parsed as numbers
			// and altColor.
			query.put(name, HtmlUtils.escapeHtml(request.getParameter(name)));
		}
		
		String templPath;
		if ((templPath = request.getParameter("templPath")) == null
			|| templPath.equals(""))
			templPath = fileRoot + appName;
		
		String inputTemplName;
		if ((inputTemplName = request.getParameter("inputTemplName")) == null
			|| inputTemplName.equals(""))
			inputTemplName = defInTempl;
		
		String outputTemplName;
		if ((outputTemplName = request.getParameter("outputTemplName")) == null
			|| outputTemplName.equals(""))
			outputTemplName = defOutTempl;
		// If the check fails, the path and both template names revert to their defaults together,
		// never partially.
		if (!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName)) {
			templPath = fileRoot + appName;
			inputTemplName = defInTempl;
			outputTemplName = defOutTempl;
		}
			
		String templateFullName;
		
		if (calculated) {
			templateFullName = templPath + outputTemplName;
		
			// make a local copy of brokers data
			Vector brokers = new Vector();
			// Each request works on clones because doRankingPage writes score, rank and tie into
			// the elements. Ranking the shared rawBrokers directly would let concurrent requests
			// overwrite each other's results.
			for (int i = 0; i < rawBrokers.size(); i++)
				brokers.addElement(
					(BrokerInfo) ((BrokerInfo)rawBrokers
					.elementAt(i)).clone());
			
			// insert ranked broker list in the user data
			try { doRankingPage(brokers, query); }
			catch (Exception e) {
				out.print("ERROR: " + e.getMessage() + ". If you see this message, please notify the webmaster.");
				return;
			}
		}
		else
			templateFullName = templPath + inputTemplName;

		try {
			// if the file template has not been inserted
			// in the hashtable, load it and do so
			String template = (String) cache.get(templateFullName);
			// An empty cached template counts as absent, so it is fetched again on each request.
			if (template == null || template.equals("")) {
				template = IOUtils.getTemplate(templateFullName);
				cache.put(templateFullName, template);
			}

			out.print(IOUtils
				.insertInFormTemplate(query, "~", template));
		}
		catch (Exception e) {
			out.print("ERROR: " + HtmlUtils.escapeHtml(e.getMessage()) + ". If you see this message, please notify the webmaster.");
		}
	}
}
