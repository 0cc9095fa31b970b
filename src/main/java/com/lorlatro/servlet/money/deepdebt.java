/*
 * Handles a debt-to-income form: the first request shows an input template, and a request carrying
 * a step parameter parses income, an age group and up to eight monthly payments. Those values go
 * to a DebtDepthCalculator, and the formatted results are merged into the output template. Every
 * request parameter is copied into a Properties map that the template parser fills placeholders
 * from, so fields the servlet never reads still reach the page. init must run first, because it
 * sets fileRoot, and doAction builds every template path from it.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.calculators.CalculatorException;
import com.lorlatro.money.calculators.DebtDepthCalculator;
import com.lorlatro.money.util.HtmlTemplateParser;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class deepdebt extends HttpServlet
{
    /**
     * Filled from Config in init and kept only for the fileroot lookup; doAction uses the
     * resulting fileRoot rather than this table.
     */
    private Hashtable props;                    // config properties
    private String fileRoot;                    // root dir for templates
    private String appName;                     // app subdirectory under fileRoot

    static String defInTemplName = "deepdebtinput.html";
    static String defOutTemplName = "deepdebt.html";


    public void doAction(HttpServletRequest request, 
                         HttpServletResponse response) throws ServletException, IOException
    {
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("text/html");
        String param;
        // The presence of step alone marks a submitted form, even with an empty value; without it
        // only the input template is rendered.
        boolean calculated  = (request.getParameter("step")!=null);
        
        // initialize parameters and input values
        final int NUM_DEBTS = 8;
        float income = 0;
        int ageGroup = 0;
        float[] paym = new float[NUM_DEBTS];
        boolean OK = true;

        // Starts as "<p>", so the error placeholder is never empty even when no error is appended.
        StringBuffer errStr = new StringBuffer("<p>");
        // Holds the suffix naming the field being parsed, so the NumberFormatException handler can
        // say which value was invalid.
        String errStr2 = "";

        // get all incoming parameters and put em in the props
        // this allows to insert into output page even fields that we dunno about
        Properties query = new Properties();
        // Copies every parameter into query; later puts for age and income overwrite the raw
        // values with formatted ones.
        Enumeration evalues = request.getParameterNames();
        while (evalues.hasMoreElements()) {
            String cur=(String)evalues.nextElement();
            query.put(cur, request.getParameter(cur));
        }

        // get the root templates dir
        // if template path is passed, it overrides fileRoot & appName (if any)
        String templPath;
        if ( (templPath = request.getParameter("templPath")) == null || templPath.equals("") )
            { templPath = fileRoot + appName; }
            
        // get the input template name (or just leave it default)
        String inputTemplName;
        if ( (inputTemplName = request.getParameter("inputTemplName")) == null ||
                inputTemplName.equals("") )
            { inputTemplName = defInTemplName; }
        
        // get the output template name (or just leave it default)
        String outputTemplName;
        if ( (outputTemplName = request.getParameter("outputTemplName")) == null ||
                outputTemplName.equals("") )
            { outputTemplName = defOutTemplName; }
        // If either resolved template lies outside fileRoot + appName, all three values fall back
        // together to the defaults, so a partial override never survives.
        if ( !Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName) )
            { templPath = fileRoot + appName; inputTemplName = defInTemplName; outputTemplName = defOutTemplName; }
        
        // ready to assemble path to the main template
        String template = templPath + inputTemplName;

        // --------------------------------------  now lets do some actual work -----------------------
        if (calculated) {
        try {
            if ( (param = request.getParameter("income")) != null
                && !request.getParameter("income").equals("") )
                { errStr2 = " for your income";
                  income = (new Float(CalcUtils.formatNumericString(param))).floatValue();
                }
            else { errStr.append("<font color=red>ERROR: you didn't specify your income<p></font>");
                   OK = false;
            }
            // An age group of 0 counts as missing; only 1 to 4 get a label in the switch below,
            // and any other number leaves ageStr empty.
            if ((ageGroup=(new Integer(CalcUtils.formatNumericString(request.getParameter("age")))).intValue()) == 0) {
                   errStr.append("<font color=red>ERROR: you didn't specify your age<p></font>");
                   OK = false;
                                        }
            errStr2 = " for one of your monthly payments";
            // Payments are read from amt1 to amt8 into paym[0] to paym[7]; blank or absent fields
            // stay at 0.
            for (int i=0; i<NUM_DEBTS; i++)
                if ( (param = request.getParameter("amt"+(i+1))) != null
                     && !request.getParameter("amt"+(i+1)).equals("") )
                    paym[i] = (new Float(CalcUtils.formatNumericString(param))).floatValue();
        } catch (NumberFormatException e) {
            errStr.append("<font color=red>ERROR: you have entered an invalid number "
                + errStr2 + "<p></font>");
            OK = false;
        }

        // OK is false if any parsing error was recorded, and then the calculator is never built
        // and the input page is shown again with the messages.
        if (OK) { // we're good, lets do it

            DebtDepthCalculator calc = new DebtDepthCalculator(income, ageGroup, paym);
            try {
                calc.calculate(); // may throw CalculatorException
                String ageStr = "";
                switch (ageGroup) {
                    case 1: 
                        ageStr = "under 35";
                        break;
                    case 2: 
                        ageStr = "35 to 55 (one wage earner in household)";
                        break;
                    case 3: 
                        ageStr = "35 to 55 (two wage earners)";
                        break;
                    case 4: 
                        ageStr = "over 55";
                        break;
                }
                NumberFormat nf = NumberFormat.getInstance();
                NumberFormat pnf = NumberFormat.getPercentInstance();
                query.put("status", calc.getStatus() );
                query.put("age", ageStr);
                query.put("income", nf.format(income));
                query.put("payments", nf.format(calc.getTotalPayments()));
                // The percent formatter multiplies by 100, so the ratio is divided first; for
                // example, 36.0 becomes 0.36 and prints as "36%".
                query.put("debtincratio", pnf.format(calc.getPercentRatio()/100.f));
            }
            catch (CalculatorException e) {
                errStr.append("<font color=red>ERROR: " + e.getMessage() + "</font><p>");
                OK = false;
            }
        }
        }

        query.put("error", errStr.toString());

        // The output template is used only when a step was submitted and parsing and calculation
        // both succeeded; otherwise template still points at the input page.
        if (calculated && OK) // that means we did all processing and its ready to output
            template= templPath + outputTemplName;

        try {
            // add properties and path to the template
            HtmlTemplateParser parser = new HtmlTemplateParser(query, "<>");
                // A template path beginning with http, in any case, is fetched as a URL; anything
                // else is read as a file.
                if (template.toLowerCase().startsWith("http")) {
                    parser.walk(new URL(template));
                } else {
                    parser.walk(template, true);
                }
            out.print(parser.getOutput());
        }
        catch (InvocationTargetException ex) {
            // Prints both the wrapper and the exception thrown inside the invoked method, each
            // HTML-escaped.
            out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + "<br>");
            out.print("Exception: " + HtmlUtils.escapeHtml(ex.getTargetException().toString()));
            out.print(". If you see this message, please notify the webmaster.</BODY></HTML>");
        }
        catch (Exception ex) {
            out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()));
            out.print(". If you see this message, please notify the webmaster.</BODY></HTML>");
        }
    }

    // ================ end of main method
    
    // GET requests are handled the same way as POST
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
        doAction(req,res);
    }
    
    // POST requests are handled by doAction
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
        doAction(req,res);
    }

    // --------------------------------------- util methods ----------------------------------

    // init method
    public void init(ServletConfig config) throws ServletException 
    {
        try {
            // A missing fileroot entry and a failure to read the config both leave fileRoot as "",
            // so template paths become relative to appName.
            props = Config.getPropertiesFromConfig();
            if ( (fileRoot = (String)props.get("fileroot")) == null )
                fileRoot = "";
        } catch (Exception e) {
            fileRoot = "";
        }
        appName = "deepdebt/";
    }

    // ------------------------------------ end util methods -------------
}
