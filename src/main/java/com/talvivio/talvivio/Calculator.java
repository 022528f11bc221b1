/*
 * Plain data holder with no methods: text fields plus a score and its minimum and maximum bounds.
 */
package com.talvivio.talvivio;

/**
 * Calculator model:
 */
class Calculator {
	
	
	// database velden:
	String titel;
	String ondertitel;
	String beschrijving;
	String uitkomst;
	String inhoud_beschrijving;
	double score;
	double min_score;
	double max_score;
	String uitkomst_beschrijving;
	
}
