/*
 * Runs a three-step health plan comparison over 22 coverage categories. It shows a ranking page,
 * then a page where each of three plans is scored per ranked category, and finally a page that
 * orders the plans by weighted total. Which step runs depends on the weighted and calculated
 * parameters, and hidden inputs forward earlier answers from page to page. The scoring step stores
 * three HealthPlan objects in the HTTP session, and the result step reads them back, so a
 * calculated request only works in a session where a weighted request has already run.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.HealthCategory;
import com.lorlatro.money.calculators.HealthPlan;
import com.lorlatro.money.calculators.HtmlTemplateOld;
import com.lorlatro.servlet.money.ad.MoneyAd;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class healthplan extends HttpServlet
{
    private String fileRoot;
    private String appName;
    private Hashtable props;
    
    /** Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException
    {
        // Unlike deepdebt's init, this has no fallback: fileRoot is whatever the config returns
        // for fileroot.
        props = Config.getPropertiesFromConfig();
        fileRoot = (String)props.get("fileroot");
        appName = "healthplan/"; 
    }
    
    /** Handles the HTTP GET method.
     * @param request servlet request
     * @param response servlet response
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        doAction(request,response);
    }
    
    /** Handles the HTTP POST method.
     * @param request servlet request
     * @param response servlet response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        doAction(request,response);
    }
    
    // ---- start of main method -------------------------------------------------------------------------------
    public void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        ServletOutputStream outputStream = response.getOutputStream();
        response.setContentType("text/html");
        HttpSession session = request.getSession(true);
        String emailStr = "";
        
        // variables for template should be stored in Hashtable
        Hashtable props = new Hashtable();
        
        // get all passed parameters and put to props
        Enumeration evalues = request.getParameterNames();
        while (evalues.hasMoreElements()) {
            String cur=(String)evalues.nextElement();
            props.put(cur, request.getParameter(cur));
        }
        
        // Must equal the length of catname, mincov and maxcov, which each have 22 entries;
        // category i is read from the request parameter named by its index, "0" to "21".
        int categories = 22;
        int i=0;
        
        MoneyAd  ad = MoneyAd.getAd();

        String templName;
        
        templName = fileRoot + appName;
        String weightTempl = templName + "weight.html";
        String scoreTempl = templName + "score.html";
        String reportTempl = templName + "result.html";
        
        templName = weightTempl;
        
        StringBuffer weights = new StringBuffer();
        StringBuffer scores = new StringBuffer();
        StringBuffer healthcarecosts = new StringBuffer();
        StringBuffer result = new StringBuffer();
        StringBuffer changelink = new StringBuffer();
        
        int score=0, hp1score=0, hp2score=0, hp3score=0;
        String hp1radios="name", hp2radios="name", hp3radios="name";
        
        HealthCategory[] cat = new HealthCategory[categories];

        String[] catname = {"Alternative care (acupuncture, etc.)", 
            "Diagnostic tests (CAT scan, MRI, X-ray)", 
            "Emergency", 
            "Extended care", 
            "Family planning", 
            "Home health care", 
            "Hospice care", 
            "Infertility", 
            "Mammograms", 
            "Maximum lifetime coverage", 
            "Mental health (inpatient)", 
            "Mental health (outpatient)", 
            "Out-of-network care", 
            "Second opinion", 
            "Physical exams", 
            "Physical therapy (outpatient)", 
            "Pre-existing conditions", 
            "Prescription drugs", 
            "Substance abuse (inpatient)", 
            "Substance abuse (outpatient)", 
            "Surgery/hospitalization", 
            "Wellness programs" };

        String[] mincov = { "not covered", 
            "copayment for each test", 
            "80%", 
            "25 days a year and/or $5,000 lifetime", 
            "Not covered", 
            "Up to 20 visits", 
            "125 days a year with co-pay per", 
            "Not covered", 
            "Not covered", 
            "$500,00 out of network", 
            "30 a year or 190 days lifetime", 
            "20 individual visits; 40 group visits a year", 
            "Not covered", 
            "Not covered", 
            "Only those for illness or injury", 
            "20 visits a year", 
            "Not covered", 
            "$100 deductible for each family member; $300 family maximum", 
            "30 days with 10% co-pay", 
            "30 visits a year after meeting $500 deductible", 
            "80%", 
            "None to speak of"};

        String[] maxcov = {"discounted rates through in-network providers", 
            "100%", 
            "100%", 
            "120 days a year", 
            "100% with co-pay", 
            "Up to 200 visits a year with co-pay", 
            "210 days a year with co-pay", 
            "Testing and prescriptions covered with co-pay", 
            "100%", 
            "Unlimited", 
            "Unlimited in a hospital and 60 days a year in a psychiatric hospital", 
            "Unlimited coverage", 
            "80%: $500,00 lifetime cap", 
            "80%", 
            "100% for routine checkups", 
            "90 visits a year", 
            "Delay of 11 to 24 months from effective date", 
            "$5 co-pay generic; $10 co-pay name brand", 
            "Unlimited", 
            "Unlimited with co-pay", 
            "100%", 
            "Discounted rates at health clubs, newsletters, resources"};
        
        // Each category's description joins its minimum and maximum coverage text with a bullet
        // entity and a line break.
        for(i=0;i<categories;i++) {
            StringBuffer desc = new StringBuffer();
            desc.append("&#149;Minimum coverage - ");
            desc.append(mincov[i]+"<BR>");
            desc.append("&#149;Maximum coverage - ");
            desc.append(maxcov[i]);
            cat[i]=new HealthCategory(i, catname[i], desc.toString());
        }
        int count=0;
        int i_cat=0;
        int[] weight = new int[categories];
        String param;
        boolean weighted = false;
        if ((param = request.getParameter("weighted")) != null && !request.getParameter("weighted").equals(""))
        {   // if weighted is set, scores are calculated and displayed
            weighted = true;
        }
        boolean calculated = false;
        if ((param = request.getParameter("calculated")) != null && !request.getParameter("calculated").equals(""))
        {   // if calculated is set, the final result is displayed
            calculated = true;
        }
        
        String hp1name; 
        if ((hp1name = request.getParameter("hp1name"))!=null){
            hp1name = request.getParameter("hp1name");
        }
        String hp2name; 
        if ((hp2name = request.getParameter("hp2name"))!=null){
            hp2name = request.getParameter("hp2name");
        }
        String hp3name; 
        if ((hp3name = request.getParameter("hp3name"))!=null){
            hp3name = request.getParameter("hp3name");
        }

        // Before the step checks, the ranking page is the default; the weighted and calculated
        // blocks below replace it in that order, so when both flags are set the result page wins.
        templName = weightTempl;
        if (!weighted){
            for(i=0;i<categories;i++){
                // A category with no submitted rank gets 4 as its starting weight for the radio
                // buttons.
                int rankn = 4;
                if ((param = request.getParameter( String.valueOf(i) ) ) != null && !request.getParameter(String.valueOf(i)).equals("")) {
                    rankn = Integer.valueOf(request.getParameter(String.valueOf(i))).intValue();
                }
                cat[i].setWeight(rankn);
                weights.append("<tr> <td bgcolor=\"#99FFFF\" width=\"205\" height=\"8\"><font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\"><b><font color=\"#003399\">");
                weights.append(catname[i]);
                weights.append("</font></b></font></td> <td width=\"348\" bgcolor=\"#99CCFF\" height=\"8\"> <font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\">\n");
                weights.append(cat[i].weightRadio());	// method of the class HealthCategory() - adds table cell with radios
                weights.append("</font> </td> </tr>");
            }
                                                                      // pass the health plan fields on as hidden inputs
            Enumeration t = props.keys();
            String galert = "";
            while (t.hasMoreElements()) {
               String cur = (String)t.nextElement();
               
              // Every parameter whose name contains "hp" anywhere, such as plan names, is resent
              // as a hidden input so it survives the ranking page.
              if(cur.indexOf("hp")!=-1){
                weights.append("<INPUT TYPE=HIDDEN NAME=\""+HtmlUtils.escapeHtml(cur)+"\" VALUE=\""+HtmlUtils.escapeHtml(request.getParameter(cur))+"\">");
              }
            }
        
        }
        
        if (calculated || weighted){
    		changelink.append("<!--<A HREF=" + appName + "?");

            Enumeration t = props.keys();
            String galert = "";
            while (t.hasMoreElements()) {
                String cur = (String)t.nextElement();
                if(!cur.equalsIgnoreCase("weighted")&&
                !cur.equalsIgnoreCase("calculated")&&
                !cur.equalsIgnoreCase("submit")&&
                !cur.equalsIgnoreCase("template")){
                    changelink.append(HtmlUtils.escapeHtml(cur) + "=");
                    changelink.append(HtmlUtils.escapeHtml(request.getParameter(cur))+"&");
                }
            }
            changelink.append(">-->");
        }
        
        if (weighted){
            templName = scoreTempl;

            count = 0;
            for(i_cat=0;i_cat<categories;i_cat++) {

                // A category is skipped when its rank is "0" or absent, so weight holds only the
                // non-zero ranks packed in category order. For example, ranks 2, 0, 1 fill
                // weight[0]=2 and weight[1]=1, and count becomes 2.
                if ((param = request.getParameter( String.valueOf(i_cat) ) ) != null && !request.getParameter(String.valueOf(i_cat)).equals("0")) {
                    weight[count] = new Integer(request.getParameter(String.valueOf(i_cat))).intValue();
                    // began
                    scores.append("<tr>");
                    scores.append("<td height=21 bgcolor=#99FFFF width=269><font face=\"Verdana, Arial, Helvetica, sans-serif\"><b><font size=2 color=#003399>\n");
                    scores.append(cat[i_cat].getName());
                    scores.append("</font></b><br>");
                    scores.append("<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=2> <font color=#003399>Your rank: <font color=#660000>\n");
                    // Only ranks "1" and "2" have a label; any other value leaves the rank text
                    // empty.
                    if (param.equals("1")) {
                        scores.append("Somewhat");
                    } else if (param.equals("2")) {
                        scores.append("Important");
                    }
                    scores.append("</font><BR><font size=2><font color=#003399>");
                    scores.append("<font color=#003399 size=1>"+changelink+"(change ranking)</A></FONT><BR>\n");
                    scores.append(cat[i_cat].getDescription());
                    scores.append("</font></font></font></td>\n");
                    // h2 runs from 1 to 3, one column per plan; the score parameter name joins the
                    // plan prefix and category index, so plan 2 in category 12 reads "hp212", and
                    // a missing value shows as score 0.
                    for(int h2=1;h2<4;h2++) {
                        score=0;
                        if ((param = request.getParameter("hp"+h2+i_cat)) != null) {
                            score = Integer.valueOf(param).intValue();
                        }
                        
                        scores.append("<td height=21 width=90 bgcolor=#99CCFF>\n");
                        scores.append("<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\">");

                        scores.append(cat[i_cat].scoreRadio("hp"+h2,score)+"\n");

                        scores.append("</FONT></TD>");
                    }
                    scores.append("</TR>\n");
                    count++;
                }
            }

                                                                      // pass the remaining fields on as hidden inputs
            Enumeration t = props.keys();
            String galert = "";
            while (t.hasMoreElements()) {
               String cur = (String)t.nextElement();
               
              // Passes the category ranks and other non-plan fields on as hidden inputs; plan
              // fields are left out here because this page produces the score radios itself.
              if(!cur.equalsIgnoreCase("weighted")&&
                !cur.equalsIgnoreCase("calculated")&&
                !cur.equalsIgnoreCase("submit")&&
                !cur.equalsIgnoreCase("template")&&
                cur.indexOf("hp")==-1){
                scores.append("<INPUT TYPE=HIDDEN NAME=\""+HtmlUtils.escapeHtml(cur)+"\" VALUE=\""+HtmlUtils.escapeHtml(request.getParameter(cur))+"\">");
              }
            }
        
            //init hp's and set their weights
            HealthPlan hp1 = new HealthPlan(catname, count, "hp1");
            hp1.setWeights(weight);
            session.putValue("session.hp1", hp1);

            //now same for hp2
            HealthPlan hp2 = new HealthPlan(catname, count, "hp2");
            hp2.setWeights(weight);
            session.putValue("session.hp2", hp2);
            //now same for hp3
            HealthPlan hp3 = new HealthPlan(catname, count, "hp3");
            hp3.setWeights(weight);
            session.putValue("session.hp3", hp3);
            session.putValue("session.weights", weight);
            session.putValue("session.count", new Integer(count));
        }
        
        if (calculated){
            templName = reportTempl;
            count = 0;

            //get HealthPlan objects from session, there are only 3 of them
            HealthPlan hps[] = new HealthPlan[3];
            // These session entries exist only if a weighted request in the same session stored
            // them.
            hps[0] = (HealthPlan) session.getValue("session.hp1");
            hps[1] = (HealthPlan) session.getValue("session.hp2");
            hps[2] = (HealthPlan) session.getValue("session.hp3");
           
        //For each HealthPlan object in HealthPlan array update it
            for(int jj=0;jj<3;jj++){
                //copy to operate with local variables
                int m=0;
                HealthPlan hp = hps[jj];
                String hname = hp.getName(); 
		
		//set of scores for one HealthPlan object
                int[] arr = new int[categories];
                // Scores are packed in ascending category order, keeping only non-empty
                // parameters, like weight was built in the scoring step; the name returned by
                // getName is the parameter prefix.
                for(int k1=0;k1<categories;k1++){
                    if ((param = request.getParameter(hname+k1)) != null && !request.getParameter(hname+k1).equals("")) {
                        arr[m] = new Integer(request.getParameter(hname+k1)).intValue();
                        m++;
                    }
                }
		
                //now update HealthPlan object
                hp.setScores(arr);
		
            }//end of FOR (all HealthPlan objects are updated)
        
            HealthPlan hp1 = hps[0];
            HealthPlan hp2 = hps[1];
            HealthPlan hp3 = hps[2];
            
            score=0;
            
            // proceed to calculate final result
            score=0;
            // Each total comes from the plan's own calculate over its scores and weights; the
            // three totals are then compared pairwise.
            score = hp1.calculate(hp1.getScores(),hp1.getWeights());
            hp1score = score; // save this value to determine which hp is the best etc
            
            // now for hp2
        
            score=0;
            score = hp2.calculate(hp2.getScores(),hp2.getWeights());
            hp2score = score; // save this value to determine which hp is the best etc
        
            // now for hp3
        
            score=0;
            score = hp3.calculate(hp3.getScores(),hp3.getWeights());
            hp3score = score; // save this value to determine which hp is the best etc

            String td = "<td bgcolor=#003399 height=84 width=88 align=left valign=top><b> <font face=\"Verdana, Arial, Helvetica, sans-serif\" color=#FFFFFF size=3>";
            String ftd = "</font></font></td>";
            String yellow = "<FONT COLOR=#FFCC00>";
            String white = "<FONT COLOR=#FFFFFF>";

            String first = td+yellow+"First Choice<br>Score: ";
            String second = td+white+"Second Choice<br>Score: ";
            String third = td+white+"Third Choice<br>Score: ";
            String tie = td+white+"Tie<br>Score: ";
            // now for hp1 - first determine whether it the best one or not
            if((hp1score>hp2score)&&(hp1score>hp3score)){
                result.append(first+hp1score+ftd);
            }else if(((hp1score>hp2score)&&(hp1score<hp3score))||((hp1score<hp2score)&&(hp1score>hp3score))){
                result.append(second+hp1score+ftd);
            }else if((hp1score==hp2score)||(hp1score==hp3score)){
                result.append(tie+hp1score+ftd);
            }else{
                result.append(third+hp1score+ftd);
            }
                    
            // assign message to hp2
            score=0;
        
            if((hp2score>hp1score)&&(hp2score>hp3score)){
                result.append(first+hp2score+ftd);
            }else if(((hp2score>hp1score)&&(hp2score<hp3score))||((hp2score<hp1score)&&(hp2score>hp3score))){
                result.append(second+hp2score+ftd);
            }else if((hp2score==hp1score)||(hp2score==hp3score)){
                result.append(tie+hp2score+ftd);
            }else{
                result.append(third+hp2score+ftd);
            }

            // assign message to hp3
            score=0;
        
            if((hp3score>hp1score)&&(hp3score>hp2score)){
                result.append(first+hp3score+ftd);
            }else if(((hp3score>hp1score)&&(hp3score<hp2score))||((hp3score<hp1score)&&(hp3score>hp2score))){
                result.append(second+hp3score+ftd);
            }else if((hp3score==hp1score)||(hp3score==hp2score)){
                result.append(tie+hp3score+ftd);
            }else{
                result.append(third+hp3score+ftd);
            }
        }      
        
        props.put("weights",weights);
        props.put("scores",scores.toString());
        props.put("result",result.toString());
        // A template parameter replaces the page only if it resolves inside fileRoot + appName; it
        // is then removed from the placeholder table.
        if (request.getParameter("template") != null && Config.inFolder(fileRoot + appName, fileRoot + appName + request.getParameter("template"))){
            templName= fileRoot + appName + request.getParameter("template");
            props.remove("template");
        }
        try {
            HtmlTemplateOld parser = new HtmlTemplateOld(props); 
            parser.walk(templName, true);
            outputStream.print(parser.getOutput());
        } 
        catch (InvocationTargetException e){ 
            // Unlike deepdebt, these error messages are printed without surrounding HTML tags.
            outputStream.print("Exception: " + HtmlUtils.escapeHtml(e.toString()) + "<br>");
            outputStream.print("Exception: " + HtmlUtils.escapeHtml(e.getTargetException().toString()));
        } catch (Exception e){
            outputStream.print("Exception: " + HtmlUtils.escapeHtml(e.toString()) + "<br>");
        }
        
    }
    
} // end of healthplan class
