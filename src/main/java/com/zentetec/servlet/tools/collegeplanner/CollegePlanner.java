package com.zentetec.servlet.tools.collegeplanner;

import com.zentetec.servlet.tools.MultiPageToolServlet;

import java.util.Hashtable;

/**
* College Planner tool servlet; processes the input
* collected from its form.
*/
public class CollegePlanner extends MultiPageToolServlet {
   protected void handleInput(Hashtable queryHash) {
      // The form's query parameters are processed by CollegePlannerInputHandler.
      CollegePlannerInputHandler inputHandler = new CollegePlannerInputHandler();
      inputHandler.process(queryHash);
      queryHash = inputHandler.getParams();
   }
}
