/*
 * Renders calculator results as HTML fragments and data for the planner's result pages. The
 * constructor copies the debt list and month count from a finished DebtPlanCalculator and resolves
 * row colours from ToolStyle, using a style id taken from params. makeCompletePlanTable then
 * builds a month-by-month table grouped into years, while makeFirstMonthPlanData returns each
 * debt's toMap for the summary page. escapeHtml is also called by the input handler for
 * user-entered card names.
 */
package com.zentetec.servlet.tools.debtplanner;

import com.zentetec.servlet.tools.ToolStyle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

class DebtPlannerLayoutManager{
  private NumberFormat _nf = null;
  private ArrayList    _debtItems = null;
  int _monthCount = 0;
  String _lightRowColor;
  String _darkRowColor;
  String _headRowColor;
  String _submitRowColor;
  String _tableBoxDarkColor;
  String _layoutStyle;

  DebtPlannerLayoutManager(DebtPlanCalculator calc, Hashtable params){

    _nf = NumberFormat.getInstance();
    _nf.setMaximumFractionDigits(2);
    _nf.setMinimumFractionDigits(2);

    _debtItems = calc.getDebtItems();
    _monthCount = calc.getMonthCount();

    _layoutStyle = (String)params.get("style_layout");

    String styleId = (String)params.get("style_id");
    // The style id falls back from style_id to styleId to "default", a blank value counting as
    // missing; colours are then read from keys like id plus ".lightRowColor".
    if(styleId == null || styleId.trim().equals(""))
       styleId = (String)params.get("styleId");
    if(styleId == null || styleId.trim().equals(""))
       styleId = "default";

    _lightRowColor    = ToolStyle.instance().getProperty(styleId + ".lightRowColor");
    _darkRowColor     = ToolStyle.instance().getProperty(styleId + ".darkRowColor2");
    _headRowColor     = ToolStyle.instance().getProperty(styleId + ".headRowColor2");
    _tableBoxDarkColor = ToolStyle.instance().getProperty(styleId + ".tableBoxDarkColor");
    _submitRowColor   = ToolStyle.instance().getProperty(styleId + ".submitRowColor");

    // apply standardized formatting to style parameters:
    if(!_lightRowColor.startsWith("#") && !_lightRowColor.equals(""))
      _lightRowColor = "#" + _lightRowColor;
    if(!_darkRowColor.startsWith("#") && !_darkRowColor.equals(""))
      _darkRowColor = "#" + _darkRowColor;
    if(!_headRowColor.startsWith("#") && !_headRowColor.equals(""))
      _headRowColor = "#" + _headRowColor;
    if(!_submitRowColor.startsWith("#") && !_submitRowColor.equals(""))
      _submitRowColor = "#" + _submitRowColor;
  }

  // escapes user text before it is placed into HTML
  static String escapeHtml(String text){
    // A null input is returned as is; each of the five special characters is replaced, so A&B <x>
    // becomes A&amp;B &lt;x&gt;, and existing entities are escaped again, "&lt;" becoming
    // "&amp;lt;".
    if(text == null)
      return text;
    StringBuffer out = new StringBuffer(text.length());
    for(int k = 0 ; k < text.length() ; k++){
      char c = text.charAt(k);
      if(c == '<') out.append("&lt;");
      else if(c == '>') out.append("&gt;");
      else if(c == '&') out.append("&amp;");
      else if(c == '"') out.append("&quot;");
      else if(c == '\'') out.append("&#39;");
      else out.append(c);
    }
    return out.toString();
  }

  String makeCompletePlanTable(){
    StringBuffer tableHTML = new StringBuffer(4000);
    int numColsPerDebt = 1;

    int numDebts = _debtItems.size();
    int cellpaddingSize = 3;

    // Padding shrinks as debts are added: 3 for up to five debts, 2 for six or seven, 1 for eight
    // or more.
    if(numDebts > 5){
      cellpaddingSize--;
      if(numDebts > 7)
        cellpaddingSize--;
    }

    // Define formatting options used to construct the table:
    String tableBeginStr  =
      "<table width=100% cellpadding=" + cellpaddingSize + " cellspacing=0 border=0 bgcolor=\"" + _lightRowColor + "\">";
    String tableEndStr    = "</table>\n\n";
    // The span of 2 plus one column per debt covers the month column, each debt and the remaining
    // balance column.
    String emptyTdStr     =
      "<td  align=\"middle\" colspan=\"" + (2 + numColsPerDebt*numDebts) + "\">";
    String lightRowTrStr  = "<tr bgcolor=\"" + _lightRowColor + "\">";
    String darkRowTrStr   = "<tr bgcolor=\"" + _darkRowColor  + "\">";
    String headRowTrStr   = "<tr bgcolor=\"" + _headRowColor   + "\">";
    String rowCloseTrStr  = "</tr>\n";
    String rightTdStr     = "<td align=\"right\">";
    String leftTdStr      = "<td align=\"left\">";
    String centerTdStr    = "<td align=\"center\">";
    String headerTdStr    =
      "<td align=\"middle\" colspan=\"" + (numColsPerDebt) + "\"" + ">";
    String centerHeaderTdStr = "<td align=\"center\">";
    String fontStr        = "<SPAN CLASS=\"tooltext\">";
    String boldFontStr    = "<SPAN CLASS=\"toolhead12\">";
    String headerFontStr  = "<SPAN CLASS=\"tooltext\">";
    String fontCloseStr   = "</SPAN>";
    String tdCloseStr     = "</td>";
    String yearTitleBarBeginTr =
			"<TR  BGCOLOR=\""+_tableBoxDarkColor+"\"><TD align=center valign=middle height=20 " +
      "colspan="+ (2 + numColsPerDebt*numDebts) +
      "><span class=\"toolheadwhite\">YEAR ";
    String yearTitleBarEndTr = ": Monthly Payment Plan</span></TD></TR>";

    int year, month;
    int i, j;
    tableHTML.append(tableBeginStr);

    // Iterate over month (defined by _monthCount) in the debt plan
    for(i = 0 ; i < _monthCount ; i++){
      // Month index 13 gives year 1, shown as YEAR 2, and month 2.
      year  = (i/12);
      month = (i%12) + 1;

      // Date this set of summary or detail rows.
      if(month == 1){
        // A blank spacer row separates the years, except before the first.
        if(year > 0){
          tableHTML.append(lightRowTrStr);
          tableHTML.append(emptyTdStr + fontStr + "&nbsp;" + fontCloseStr + tdCloseStr);
	        tableHTML.append(rowCloseTrStr);
	      }
	     tableHTML.append(yearTitleBarBeginTr + (year+1) + yearTitleBarEndTr);
       tableHTML.append(headRowTrStr);

       tableHTML.append(centerHeaderTdStr + headerFontStr+"Month"+fontCloseStr +tdCloseStr);
       for(j = 0 ; j < numDebts ; j++){
         DebtItem debt = (DebtItem)_debtItems.get(j);
         tableHTML.append(headerTdStr + headerFontStr + escapeHtml(debt.getName()) + " (" +
           _nf.format(debt.getIntRate()*100.) + "%) " +
           fontCloseStr + tdCloseStr);
      }
        tableHTML.append(centerTdStr +
           boldFontStr+"Remaining Balance"+fontCloseStr + tdCloseStr);
        tableHTML.append(rowCloseTrStr);
      }

      // Shading alternates on the month index across the whole plan, not per year.
      tableHTML.append(i%2 == 0 ? lightRowTrStr : darkRowTrStr);
      tableHTML.append(centerTdStr + headerFontStr+month+fontCloseStr + tdCloseStr);

      double amtOwed = 0;
      MonthlyCashFlow flow = null;
      for(j = 0 ; j < numDebts ; j++){
        Vector debtLines = ((DebtItem)_debtItems.get(j)).getAllMonthData();

        // A debt whose month list is null or shorter than i gets blank cells and adds nothing to
        // this month's balance.
        if(debtLines != null && i < debtLines.size()){
          flow = (MonthlyCashFlow)debtLines.get(i);
          tableHTML.append(centerTdStr + headerFontStr+_nf.format(flow._amtPaid) + fontCloseStr + tdCloseStr);
          amtOwed += flow._amtOwed;
       }
       else{
          tableHTML.append(centerTdStr + headerFontStr+"&nbsp;"+fontCloseStr+tdCloseStr +
                           centerTdStr + headerFontStr+"&nbsp;"+fontCloseStr+tdCloseStr);
        }
      }
    // The balance cell is the sum of _amtOwed over the debts that have data for month i.
    tableHTML.append(centerTdStr + boldFontStr+_nf.format(amtOwed)+fontCloseStr + tdCloseStr);
	  tableHTML.append(rowCloseTrStr);
    }

    tableHTML.append(tableEndStr);

    return tableHTML.toString();
  }

  // This method packages information about debt items for display on the
  // Summary page
  Vector makeFirstMonthPlanData(){
    // One map per debt, in the same order as the calculator's list.
    Vector plan = new Vector();
    for(int i = 0 ; i < _debtItems.size() ; i++){
      DebtItem item = (DebtItem)_debtItems.get(i);
      plan.add(item.toMap());
    }
    return plan;
  }
}
