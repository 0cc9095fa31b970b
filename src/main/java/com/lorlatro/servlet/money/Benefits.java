/*
 * Scores a submitted benefits questionnaire and renders the outcome through HTML templates whose
 * placeholders are bracket-delimited. Each request's parameters are HTML-escaped into a Properties
 * table, and the "step" parameter chooses what happens next: the input form, "result1" (the user's
 * score against the maximum their weights allow), or "result2" (how one company or all companies
 * from the data file would score). Company scoring goes through CompanyInfo.calculate, which
 * changes the weight of the stock-option question according to the company's eligibility level.
 * insertInFileTemplate does the substitution, reading the template from a local file or a URL.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.calculators.ConnectUtils;
import com.lorlatro.money.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.NumberFormat;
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

/**
 * Fields set in init are shared by every request; each call of doAction keeps its own state in
 * locals and a fresh query table.
 */
public class Benefits extends HttpServlet {

  /**
   * One line of the company data file: display name, short key, one coverage value per question,
   * and the option eligibility level parsed from its token. score and fit are set only by
   * calculate.
   */
  class CompanyInfo {
    String name;
    String shortName;
    int[]  coverageItem;
    int    score;
    int    fit;
    int    optionEligLevel;

    CompanyInfo ( String name, String shname, int[] coverageIt, int eligLevel ) {
      this.name            = name;
      this.shortName       = shname;
      this.coverageItem    = coverageIt;
      this.optionEligLevel = eligLevel;
    }

    /**
     * Writes into the caller's weight array at OPTION_QUEST_NUM before summing, replacing the
     * user's own weight for that question, so the array keeps whichever option weight the last
     * company set. ALL_EXCEPT_TOP is tested first because its value 10 exceeds every position. An
     * unknown level (-1) gives weight -1. A level above the position gives 3, so a MIDMANAGER
     * company scores a PROFESSIONAL user's option coverage at half weight. maxScore comes from the
     * caller and is not recomputed.
     */
    void calculate ( int[] weight, int maxScore, int position ) {

      if ( optionEligLevel == ALL_EXCEPT_TOP )  {
        if ( position == TOPMANAGER )   weight[OPTION_QUEST_NUM] = -1;
        else                            weight[OPTION_QUEST_NUM] = MAX_COVERAGE;
      } else if ( optionEligLevel < 0 ) weight[OPTION_QUEST_NUM] = -1;
        else if ( optionEligLevel > position ) //can't use options
          weight[OPTION_QUEST_NUM] = MAX_COVERAGE/2;
        else weight[OPTION_QUEST_NUM] = MAX_COVERAGE;

      score = 0;

      for ( int i=0; i<coverageItem.length; i++ ) {
        score += coverageItem[i]*weight[i];
      }

      // Same thresholds as processStep1. With maxScore 100, a score of 75 or more is a great fit,
      // 26 to 74 is adequate, and 25 or less is poor.
      if ( score >= Math.round(maxScore*0.75) ) fit = GREAT_FIT;
      else if ( score > Math.round(maxScore*0.25) ) fit = ADEQUATE_FIT;
        else fit = POOR_FIT;
   }
  }

  /**
   * Must match the form fields question1..question12 and weight1..weight12, and the number of
   * coverage values on each data-file line.
   */
  final int NUM_QUESTIONS   = 12;
  /**
   * The index is zero-based, so index 8 holds the answer from request parameter question9.
   */
  final int OPTION_QUEST_NUM= 8; // question number that asks about stock option coverage
                                 // is used only to change its weight when processing
                                 // option eligibility level
  final int MAX_COVERAGE    =  6;
  /**
   * processStep2 and companyInfoToTable switch on these fit codes as the literals 0, 1 and 2.
   */
  int       POOR_FIT        =  0;
  final int ADEQUATE_FIT    =  1;
  final int GREAT_FIT       =  2;

  /**
   * Position levels rise from 0 to 3 so calculate can compare eligibility with position using >.
   * ALL_EXCEPT_TOP lies outside that range and is handled as its own case.
   */
  int       ENTRY_LEVEL     =  0;
  final int PROFESSIONAL    =  1;
  final int MIDMANAGER      =  2;
  final int TOPMANAGER      =  3;
  final int ALL_EXCEPT_TOP  = 10;


  /**
   * Filled from Config. fileRoot + appName is the base folder for templates and the data file.
   */
  private  Hashtable  props;
  private  String     fileRoot;
  private  String     appName;
  private  NumberFormat nf;

  String   defInTempl;
  String   defOutTempl;
  String   defOutTempl2;
  String   datafile;

	/**
	 * If reading the configuration fails in any way, the defaults of an empty root and the
	 * relative folder "benefits/" are used.
	 */
	public void init( ServletConfig config ) throws ServletException {
		try {
     props = Config.getPropertiesFromConfig();
     if ( (fileRoot=(String)props.get("fileroot")) == null ) {
        fileRoot = "";
     }
     if ( (appName=(String)props.get("appname")) == null ) {
        appName = "benefits/";
     }
		} catch(Exception e) {
       fileRoot = "";
       appName  = "benefits/";
    }

    // Template names resolve against componentPath, while datafile always resolves against
    // fileRoot + appName, whatever the request supplies.
    defInTempl   = "benefitsform.html";
    defOutTempl  = "benefitsresult1.html";
    defOutTempl2 = "benefitsresult2.html";
    datafile     = "companies.txt";
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
  	     doAction( req, res );
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException,IOException {
          doAction( req, res );
  }

  /**
   * Order of work: copy parameters into query, resolve and check the template paths, run the
   * chosen step, then render the template.
   */
  public void doAction( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
	{
    ServletOutputStream out = response.getOutputStream();
    response.setContentType( "text/html" );

    // Keys in query are the placeholder values. "error" and "results" start empty so their
    // placeholders render as nothing on the plain form.
    Properties query = new Properties();

    query.put( "error","" );
    query.put( "results","" );

    //put all current parameters into properties table
    Enumeration paramNames = request.getParameterNames();

    // Escaped values are used only for templating. The processStep methods read the raw request
    // parameters again.
    while( paramNames.hasMoreElements() ) {
       String name = (String)paramNames.nextElement();
       if ( request.getParameter(name) == null )  query.put( name, "" );
       else              query.put( name, HtmlUtils.escapeHtml(request.getParameter(name)) );
    }

    String template = "";
    String componentPath;
    String step;
    Hashtable compInfo = null;

    // The template folder and both template names may come from the request, each falling back to
    // a default.
    if ( (componentPath = request.getParameter("templPath")) == null ) {
      componentPath =  fileRoot + appName;
    }

    String inputTemplate = request.getParameter("inputTemplName");

    if ( inputTemplate == null ) {
      inputTemplate = defInTempl;
    }

    String outputTemplate = request.getParameter("outputTemplName");

    if ( outputTemplate == null ) {
      outputTemplate = defOutTempl;
    }

    // If Config.inFolder rejects any of the three paths for the base folder, all of them revert to
    // the defaults. defOutTempl2 is checked with the requested folder because result2 always uses
    // that name.
    if ( !Config.inFolder( fileRoot + appName, componentPath + inputTemplate, componentPath + outputTemplate, componentPath + defOutTempl2 ) ) {
      componentPath = fileRoot + appName; inputTemplate = defInTempl; outputTemplate = defOutTempl;
    }

    // A missing, empty or unrecognised step leaves the input template selected. For either result
    // step the data file is read again on each request.
    step     = request.getParameter( "step" );
    template = componentPath+inputTemplate;
    try {

      if ( step != null && !step.equals("") ) {
        step = request.getParameter( "step" );

        // first step, making intermediate calculations
        if ( step.equals("result1") ) {

             compInfo = readCompanyInfo( fileRoot+appName+datafile );

             processStep1( query, request, compInfo );

             template = componentPath+outputTemplate;
        } else if ( step.equals("result2") ) {

             compInfo = readCompanyInfo( fileRoot+appName+datafile );

             processStep2( query, request, compInfo );

             template = componentPath+defOutTempl2;
        }
      } // if step result
    } catch( NumberFormatException nfe ) {
      query.put( "error", "<p><font color=red>ERROR: "+nfe.getMessage()+"</font><p>" );
    } catch( Exception e ) {
      out.print( "ERROR: "+e.getMessage()+". If you see this message, please notify the webmaster." );
      return;
    }

    // A path refused by IOUtils.validateTemplateFile also arrives here as an IOException and gets
    // the "Problem reading" message.
    try {
      out.print( insertInFileTemplate( query, "[]", template) );
    } catch (FileNotFoundException fnfe) {
      out.print( "<p>Can't find template file: "+HtmlUtils.escapeHtml(template)+". If you see this message, "+
                     "please notify the webmaster." );
      return;
    } catch (IOException ioe) {
      out.print( "<p>Problem reading template: "+HtmlUtils.escapeHtml(template)+". If you see this message, "+
                     "please notify the webmaster." );
      return;
    }
	}

  /**
   * score sums coverage × weight, and maxScore sums MAX_COVERAGE × weight. For example, every
   * answer 3 with every weight 2 gives 72 out of 144. 72 is below 108 and above 36, so the fit is
   * adequate.
   */
  void processStep1 ( Properties query, HttpServletRequest request, Hashtable compInfo )
          throws NumberFormatException {

      int score = 0;
      int maxScore = 0;
      String comment  = "";
      String results  = "";

      int[] coverageItem =  new int[NUM_QUESTIONS];
      int[]        weight =  new int[NUM_QUESTIONS];

      for ( int i=0; i<NUM_QUESTIONS; i++ ) {
            // The parsed double is truncated by the cast, so "2.7" becomes 2.
            coverageItem[i] = (int)processRequiredInputParam( request.getParameter("question"+(i+1)), "answer question number "+(i+1) );
            weight[i]       = (int)processRequiredInputParam( request.getParameter("weight"+(i+1)), "specify the level of importance of the question number "+(i+1) );
            score    += coverageItem[i] * weight[i];
            maxScore += MAX_COVERAGE    * weight[i];
      }

      int position = (int)processRequiredInputParam(
           request.getParameter("position"), "specify the level of your position at your company"
                             );

      if ( score >= Math.round(maxScore*0.75) )
         comment = "<b>Great fit!</b> All the ingredients of a great "+
                   "benefits package are there. "+
                   "Now it's up to you to use the plan properly to meet your "+
                   "current and future needs.";
      else if ( score > Math.round(maxScore*0.25) )
         comment = "<b>Adequate fit.</b> Your company's plan seems to fit your current needs. "+
                   "If you expect to stay put for a while, assess whether these "+
                   "benefits will still be satisfactory in the case of extended "+
                   "illness, disability or retirement.";

      else comment = "<b>Poor fit.</b> There seems to be a disconnect between what "+
                 "you need and what your employer offers. Meet with your "+
                 "benefits administrator to make sure you fully understand "+
                 "your company's package.";

      results =    "Your score is <b>"+score+"</b> whereas the maximum possible "+
                   "score for a person with your needs is <b>"+maxScore+"</b>.<p>"+
                   comment;

      query.put( "results", results );
      // The company dropdown is built here so the result1 template can offer the next step.
      query.put( "selectCompany", makeSELECT( compInfo ) );
  }

  /**
   * Totals are computed as in processStep1. maxScore uses the user's own weight for question 9,
   * while each company's score uses the option weight calculate substitutes.
   */
  void processStep2 ( Properties query, HttpServletRequest request, Hashtable compInfo )
          throws NumberFormatException, Exception  {

      int score = 0;
      int maxScore = 0;
      String results  = "";

      int[] coverageItem =  new int[NUM_QUESTIONS];
      int[] weight =  new int[NUM_QUESTIONS];

      for ( int i=0; i<NUM_QUESTIONS; i++ ) {
            coverageItem[i] = (int)processRequiredInputParam( request.getParameter("question"+(i+1)),
                              "answer the question number "+(i+1) );
            weight[i]       = (int)processRequiredInputParam( request.getParameter("weight"+(i+1)),
                              "specify the level of importance of the question number "+(i+1) );
            score    += coverageItem[i] * weight[i];
            maxScore += MAX_COVERAGE    * weight[i];
      }

      int position = (int)processRequiredInputParam( request.getParameter("position"),
                     "specify the level of your position at your company" );

      String companyKey = request.getParameter("company");
      CompanyInfo company;

      // "all" is the value of the first option makeSELECT emits. Every company is scored with the
      // same weight array, then all are listed in a table.
      if ( companyKey.equals("all") ) {

        for ( Enumeration enumeration = compInfo.elements(); enumeration.hasMoreElements() ; ) {
              company = (CompanyInfo) enumeration.nextElement();
              company.calculate ( weight, maxScore, position );
        }

        results = companyInfoToTable ( compInfo );

      } else {

        // The key is a short name from the data file. It is escaped in the message because the
        // message is echoed to the page.
        company = (CompanyInfo) compInfo.get(companyKey);

        if ( company == null ) throw new Exception( "Company "+HtmlUtils.escapeHtml(companyKey)+" not found." );

        company.calculate ( weight, maxScore, position );

        results += "The benefits pakage offered by <b>"+company.name+"</b>";

        switch ( company.fit ) {
          case 0: results +=" wouldn't fit your needs."; break;
          case 1: results +=" would adequately fit your current needs."; break;
          case 2: results +=" would fit your needs greatly."; break;
        }

        results += " You score would be <b>"+company.score+"</b> whereas the maximin "+
                   "possible score for your needs profile is <b>"+maxScore+"</b>.";
      }

      query.put( "results", results );
      query.put( "selectCompany", makeSELECT( compInfo ) );
  }

  /**
   * Copies the companies into a Vector and exchange-sorts them by descending score, swapping
   * whenever a later element scores higher. Hashtable enumeration order is unspecified, so the
   * order among equal scores is too.
   */
  String  companyInfoToTable ( Hashtable compInfo ) {

        Vector compInfoVect = new Vector();

        for ( Enumeration enumeration = compInfo.elements(); enumeration.hasMoreElements(); ) {
          compInfoVect.addElement ( enumeration.nextElement() );
        }

        int size = compInfoVect.size();
        CompanyInfo temp = null;

        float tmpflo1, tmpflo2;

        for( int j=0; j<size; j++ ) {
           for ( int i=j+1; i<size; i++ ) {
             tmpflo1 = ((CompanyInfo)compInfoVect.elementAt(i)).score;
             tmpflo2 = ((CompanyInfo)compInfoVect.elementAt(j)).score;
             if ( tmpflo1 > tmpflo2 ) {
               temp = (CompanyInfo)compInfoVect.elementAt(j);
               compInfoVect.setElementAt ( compInfoVect.elementAt(i), j );
               compInfoVect.setElementAt ( temp, i );
               temp = null;
             }
           } // for i
        } // for j each j --> one max(min) for i

        String font1 = "<B><FONT FACE=\"Verdana,Helvetica\" SIZE=\"2\">";
        String beginCell = "<TD WIDTH=\"160\"><CENTER>"+font1;
        String beginWideCell ="<TD WIDTH=\"300\">"+font1;
        String endCell   = "</FONT></B></TD>";
        String beginRow1  = "<TR BGCOLOR=\"#EEEEEE\">";
        String beginRow2  = "<TR BGLOLOR=\"#FFFFFF\">";
        String endRow    = "</TR>";

        String beginRow = endRow+beginRow1;
        String nextRow  = endRow+beginRow2;

        StringBuffer buff = new StringBuffer();

        buff.append ( "<TABLE BORDER=\"0\" CELLPADDING=\"3\" CELLSPACING=\"0\">" );
        buff.append ( beginRow1 );
        buff.append ( beginWideCell+"<aCENTER><FONT SIZE=\"3\">Company name</FONT></CENTER>"+endCell );
        buff.append ( beginCell+"Benefits score"+endCell );
        buff.append ( beginCell+"The fit between the benefits and your needs"+endCell );
        buff.append ( endRow );

        String fit = "";
        CompanyInfo company = null;

        // k always equals i. Since it starts at 0, the first data row uses beginRow2 and the
        // header uses beginRow1, giving alternating shading.
        for ( int i=0, k=0; i<size; i++, k++ ) {
           company = (CompanyInfo)compInfoVect.elementAt(i);

           switch ( company.fit ) {
             case 0: fit = "Poor";     break;
             case 1: fit = "Adequate"; break;
             case 2: fit = "Excellent"; break;
           } //switch
           buff.append( k%2 == 0 ? beginRow2 : beginRow1 );
           buff.append( beginWideCell+company.name +endCell );
           buff.append( beginCell+company.score +endCell );
           buff.append( beginCell+fit+endCell );
           buff.append( endRow );
        }

        buff.append ( "</TABLE>" );

       return buff.toString();
 }


 /**
  * Sorts companies ascending by lowercased name with the same exchange sort, swapping when a later
  * name compares lower. Each option's value is the short name that processStep2 looks up.
  */
 String makeSELECT ( Hashtable compInfo ) {

  Vector compInfoVect = new Vector();

  for( Enumeration enumeration = compInfo.elements(); enumeration.hasMoreElements(); ) {
      compInfoVect.addElement ( enumeration.nextElement() );
  }

  int size = compInfoVect.size();
  CompanyInfo temp = null;

  String temp1, temp2;

  for( int j=0; j<size; j++ ) {
     for ( int i=j+1; i<size; i++ ) {
       temp1 = ((CompanyInfo)
                compInfoVect.elementAt(i)).name.toLowerCase();
       temp2 = ((CompanyInfo)
                compInfoVect.elementAt(j)).name.toLowerCase();
       if ( temp1.compareTo(temp2) < 0 ) {
         temp = (CompanyInfo)compInfoVect.elementAt(j);
         compInfoVect.setElementAt (
            compInfoVect.elementAt(i), j
         );
         compInfoVect.setElementAt ( temp, i );
         temp = null;
       }
     } // for i
  } // for j each j --> one min for i

  StringBuffer buff  = new StringBuffer();
  CompanyInfo company = null;

  buff.append("<SELECT NAME=\"company\">");
  buff.append("<OPTION VALUE=\"all\">All companies");

  for ( int i=0; i<size; i++ ) {
      company = (CompanyInfo)compInfoVect.elementAt(i);
      buff.append (
              "<OPTION VALUE=\""+company.shortName+
              "\">"+company.name
      ); //append
  } //for

  buff.append("</SELECT>");
  return buff.toString();
  }

  /**
   * Each line reads "Name| key level n1 n2 …". The name is the trimmed text before the first '|',
   * and the rest is split on spaces. For "Acme Corp| acme E-M 6 5 …" the name is "Acme Corp", the
   * key is "acme" and the level is ALL_EXCEPT_TOP. A repeated key replaces the earlier company.
   */
  Hashtable readCompanyInfo(String filename) throws Exception {
    Hashtable hash = new Hashtable();

    FileInputStream filein = null;

    try {
      filein = new FileInputStream( filename );
    } catch (IOException ioe) {
      throw new Exception( "Cannot open file "+filename );
    }

    BufferedReader in  = new BufferedReader ( new InputStreamReader(filein) );
    String         line = "";
    String         name, shortName;
    String         token="";
    StringTokenizer strtok = null;

ext:
    try {
      while( (line = in.readLine()) != null ) {
        int[] coverageItem = new int [NUM_QUESTIONS];
        int optionEligLevel;

        // A line with no '|' makes indexOf return -1, so substring throws and the generic catch
        // reports "Problem reading file".
        name = line.substring( 0, line.indexOf('|')).trim();
        strtok = new StringTokenizer( line.substring( line.indexOf('|')+1 ), " " );

        if ( strtok.hasMoreTokens() ) shortName = strtok.nextToken();
        else break ext;
        if ( strtok.hasMoreTokens() ) token = strtok.nextToken();
        else break ext;
        if ( token.equalsIgnoreCase("E") ) optionEligLevel = ENTRY_LEVEL;
        else if ( token.equalsIgnoreCase("P") ) optionEligLevel = PROFESSIONAL;
        else if ( token.equalsIgnoreCase("M") ) optionEligLevel = MIDMANAGER;
        else if ( token.equalsIgnoreCase("T") ) optionEligLevel = TOPMANAGER;
        else if ( token.equalsIgnoreCase("E-M") ) optionEligLevel = ALL_EXCEPT_TOP;
        else optionEligLevel = -1;

        int count = 0;
        // Fewer than NUM_QUESTIONS values leave the remaining items at 0. More values overflow the
        // array, and the generic catch reports that.
        while ( strtok.hasMoreTokens() ) {
           coverageItem[count] = new Integer(strtok.nextToken()).intValue();
           count++;
        }

        hash.put( shortName, new CompanyInfo ( name, shortName, coverageItem, optionEligLevel ) );
      } // while..read line

     in.close();
     filein.close();
     return hash;

    } catch (NumberFormatException e) {
       throw new Exception( "Invalid data format in file "+filename );
    } catch (Exception e) {
       throw new Exception( "Problem reading file "+filename );
    }

  // a line without short name or eligibility token
  throw new Exception( "Problem reading file "+filename );
  }

  //**********************************************************************
  public double processRequiredInputParam( String param, String errStr )
                throws NumberFormatException {
    // A null or empty value and an unparseable value both produce the same "You didn't …" message,
    // which doAction shows in the error placeholder. The text passes through
    // CalcUtils.formatNumericString before it is parsed as a double.
    if ( param != null && !param.equals("") ) {
       try {
         return ( new Double(CalcUtils.formatNumericString(param))).doubleValue();
       } catch (java.lang.NumberFormatException nfe) {
         throw new NumberFormatException( "You didn't "+errStr+".");
       }
    } else throw new NumberFormatException( "You didn't "+errStr+"." );
  }

  //**********************************************************************
  public static String insertInFileTemplate(
          Properties insertions, String delimiters, String templatefile
  ) throws IOException, MalformedURLException {
            // A name starting with "http", in any case, is fetched through ConnectUtils.getURL.
            // Any other name must pass IOUtils.validateTemplateFile before it is opened.
            String template = "";
            if ( !templatefile.toLowerCase().startsWith("http") ) {

              if ( !IOUtils.validateTemplateFile(templatefile) )
                throw new IOException( "You are not allowed to access file: "+templatefile );

              FileInputStream in;
              in = new FileInputStream( templatefile );

              byte[] b = new byte[4096];
              int count;

              // Reads 4096 bytes at a time and decodes each chunk separately with the platform
              // default charset.
              while ( (count = in.read(b)) > 0 ) {
                template += new String( b,0,count );
              }
              in.close();
            } else {

              template = new String( ConnectUtils.getURL(templatefile) );
            }
            // Both '[' and ']' act as separators and are dropped. "Score: [results]." yields the
            // tokens "Score: ", "results" and ".", and only "results" is replaced. Any text token
            // that exactly equals a key is replaced in the same way.
            StringTokenizer strTok = new StringTokenizer(template, delimiters);
            StringBuffer outstr = new StringBuffer();
            String curTok = "";
            String name = "";
            String value = "";

            while (strTok.hasMoreTokens()) {
              curTok = strTok.nextToken();
              if (insertions.containsKey(curTok)) {
                curTok = insertions.getProperty(curTok,"");
              }
              // Handles tokens like "company|all|selected". The text between the first and last
              // '|' is compared, ignoring case, with the value of the key before the first '|'. A
              // match ending in "checked" or "selected" becomes CHECKED or SELECTED, and a
              // mismatch becomes empty. If the key is absent, the token is output unchanged, pipes
              // included. Substituted values containing '|' go through this check too.
              if (curTok.indexOf('|')>=0) {
                name = curTok.substring(0, curTok.indexOf('|'));
                if (insertions.containsKey(name)) {
                  value = insertions.getProperty(name,"");
                  if(!value.equalsIgnoreCase(curTok.substring(curTok.indexOf('|')+1, curTok.lastIndexOf('|')))) {
                    curTok = "";
                  } else if (curTok.toLowerCase().endsWith("checked")) {
                    curTok = "CHECKED";
                  } else if (curTok.toLowerCase().endsWith("selected")) {
                    curTok = "SELECTED";
                  } else {
                    curTok = "";
                  }
                }
              }
              outstr.append(curTok);
           }
           return outstr.toString();
  }
}
