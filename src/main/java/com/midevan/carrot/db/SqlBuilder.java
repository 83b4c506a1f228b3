/*
 * Builds SQL WHERE and ORDER BY fragments from parallel request parameter arrays.
 * makeWhereStatement reads couplers, columns, operators, values and formats by index. It checks
 * each column, operator and coupler against the allowed-word patterns, passes values through
 * protectWord, and has makeWhereValueStr render one condition per column. checkWord throws
 * IllegalArgumentException on any word outside its pattern, so one bad parameter aborts the whole
 * statement. The shared ignoredCase flag wraps character comparisons in UPPER(...).
 */
package com.midevan.carrot.db;

import com.midevan.carrot.request.SmartRequest;
import com.midevan.carrot.util.StringUtil;

public class SqlBuilder {
	
	/**
	 * When true, character-format conditions wrap both the column and the quoted value in
	 * UPPER(...); numeric conditions are unaffected.
	 */
	private static boolean ignoredCase= false;

	// 요청 값으로 SQL 문에 그대로 들어가는 단어의 허용 형식
	private static final String COLUMN= "[\\w.]+", COUPLER= "(?i)and|or", SORT_METHOD= "(?i)(asc|desc)?", NUMBER= "(-?\\d+(\\.\\d+)?)?";
	/**
	 * matches() needs the whole trimmed word to fit, so "like[%_" and "not like" pass but "like[%"
	 * does not.
	 */
	private static final String OPERATOR= "(?i)(not )?(equal|in|like(\\[[%_]{2})?)|between|=|<>|!=|<|>|<=|>=";

	public static String makeWhereStatement(SmartRequest srequest){
		String result= "", couplers[], columns[], operators[], values[], formats[];
		// The arrays are read by coupler index i, so columns, operators, values and formats need
		// at least as many entries as couplers.
		couplers= srequest.getParameterArray("couplers");
		columns= srequest.getParameterArray("columns");
		operators= srequest.getParameterArray("operators");
		values= srequest.getParameterArray("values");
		formats = srequest.getParameterArray("formats");
		
		if(couplers != null && couplers.length > 0){
			String valueStatement= "";
			
			for(int i=0; i < couplers.length; i++){
				// several columns separated by "/" are OR-ed together
				String columnStr[]= columns[i].split("/");
				int pos= 0;
				String tempStr= "";
				
				for(int k=0; columnStr!=null && k < columnStr.length; k++){
					// Every column of a "/" group gets the same operator, value and format.
					valueStatement= makeWhereValueStr(checkWord(columnStr[k], COLUMN), checkWord(operators[i], OPERATOR), protectWord(values[i]), formats[i]);
					// Blank results are skipped and pos counts only emitted conditions, so " OR "
					// never leads.
					if(!valueStatement.equals("")){
						if(pos > 0){
							tempStr += " OR ";
						}
						tempStr += valueStatement;
						pos++;
					}
				}
				
				String valueHeader= "", valueTail= "";
				
				// The coupler is checked only when the group produced a condition. Every group,
				// the first included, starts with its coupler: columns "name/title", coupler
				// "and", operator "like", value "kim", format "c" gives " AND (name LIKE '%kim%'
				// OR title LIKE '%kim%') " plus a newline.
				if(!tempStr.trim().equals("")){
					valueHeader= " " + checkWord(couplers[i], COUPLER).toUpperCase() + " ";
					if(columnStr != null && columnStr.length > 1){
						valueHeader += "(";
					}
					if(columnStr != null && columnStr.length > 1){
						valueTail = ") ";
					}
					valueTail += "\n";
					result += valueHeader + tempStr + valueTail;
				}
			}

		}
		return result;
	}
	
	
	public static String makeOrderByStatment(SmartRequest srequest){
		String newOrderbyStr= makeOrderByStatments(srequest);
		
		if(!newOrderbyStr.equals("")){
			return "ORDER BY " + newOrderbyStr;
		}
		return "";
	}
	

	/**
	 * Format "c" quotes the values; any other format leaves them bare. A value may hold several
	 * "/"-separated entries.
	 */
	private static String makeWhereValueStr(String column, String operator, String value, String format){
		String result= "", sep= "";
		
		/* c :  Character */
		/* n :  Numeric */
		if(format.equalsIgnoreCase("c")){
			sep= "'";
		}
		
		String[] upperCaseStr = new String[]{"", ""};
		if(ignoredCase && sep.equals("'")){
			upperCaseStr[0]= "UPPER(";
			upperCaseStr[1]= ")";
		}
		
		String[] values= value.split("/");
		int pos= 0;
		// 따옴표 없이 들어가는 값은 숫자만 허용
		for(int i=0; sep.equals("") && i<values.length; i++){
			checkWord(values[i], NUMBER);
		}
		// not 연산자는 모든 값을 제외해야 하므로 AND 로 묶는다
		String joiner= operator.toLowerCase().startsWith("not") ? " AND " : " OR ";
		
		if(operator.equalsIgnoreCase("equal") || operator.equalsIgnoreCase("not equal")){
			pos= 0;
			for(int i=0; i<values.length; i++){
				if(!values[i].trim().equals("")){
					if(pos > 0){
						result += joiner;
					}
					result += upperCaseStr[0] + column + upperCaseStr[1] + (operator.equalsIgnoreCase("not equal") ? " <> " : " = ") + upperCaseStr[0] + sep + values[i] + sep + upperCaseStr[1];
					pos++;
				}
			}
			// Parentheses depend on the split count, not on emitted entries: "a/" yields "(col =
			// 'a')".
			if(values.length > 1 && !result.equals("")){
				result= "(" + result + ")";
			}
		}else if(operator.toLowerCase().indexOf("like") > -1){
			String firstWildCard= "", endWildCard= "",wildCard= "";
			String likeOperator= operator;
			int sepPos= -1;
			
			pos= 0;
			for(int i=0; i < values.length; i++){
				if(!values[i].trim().equals("")){
					if(pos > 0){
						result += joiner;
					}
					firstWildCard= "%";
					endWildCard= "%";
					// "like[xy": x and y replace the leading and trailing wildcard, "_" means none
					sepPos= operator.indexOf("[");
					if(sepPos > -1){
						wildCard= operator.substring(sepPos+1);
						firstWildCard= StringUtil.replaceString(wildCard.substring(0, 1), "_", "");
						endWildCard= StringUtil.replaceString(wildCard.substring(1, 2), "_", "");
						likeOperator= operator.substring(0, sepPos);
					}
					result += upperCaseStr[0] + column + upperCaseStr[1] + " " + likeOperator.toUpperCase() + " " + upperCaseStr[0] + sep + 
						firstWildCard + values[i] + endWildCard + sep + upperCaseStr[1];
					pos++;
				}
			}
			if(values.length > 1 && !result.equals("")){
				result= "(" + result + ")";
			}
		}else if(operator.equalsIgnoreCase("between")){
			// Only the first two entries are used: "10/20" gives "BETWEEN 10 AND 20". A single
			// bound becomes >= or <=, and two blanks give an empty string.
			String sValue= values[0].trim(), eValue= "";
			if(values.length > 1){
				eValue= values[1].trim();
			}
			
			if(!sValue.equals("") && !eValue.equals("")){
				result += upperCaseStr[0] + column + upperCaseStr[1] + " " + operator.toUpperCase() + " " + upperCaseStr[0] + sep + sValue + sep + upperCaseStr[1] +
					" AND " + upperCaseStr[0] + sep + eValue + sep + upperCaseStr[1] + " ";
			}else if(!sValue.equals("") && eValue.equals("")){
				result += upperCaseStr[0] + column + upperCaseStr[1] + " " + ">=" + " " + upperCaseStr[0] + sep + sValue + sep + upperCaseStr[1];
			}else if(sValue.equals("") && !eValue.equals("")){
				result += upperCaseStr[0] + column + upperCaseStr[1] + " " + "<=" + " " + upperCaseStr[0] + sep + eValue + sep + upperCaseStr[1];
			}
		}else if(operator.equalsIgnoreCase("in") || operator.equalsIgnoreCase("not in")){
			// Example: numeric "1/2" with "not in" gives "col NOT IN (1, 2)"; all-blank values
			// give an empty string.
			pos= 0;
			for(int i=0; i<values.length; i++){
				if(!values[i].trim().equals("")){
					if(pos > 0){
						result += ", ";
					}
					result += upperCaseStr[0] + sep + values[i] + sep + upperCaseStr[1];
					pos++;
				}
			}
			if(!result.equals("")){
				result= upperCaseStr[0] + column + upperCaseStr[1] + " " + operator.toUpperCase() +" (" + result + ")";
			}
		}else{
			// Plain comparison operators end up here, and several values are always joined with
			// OR.
			pos= 0;
			for(int i=0; i<values.length; i++){
				if(!values[i].trim().equals("")){
					if(pos > 0){
						result += " OR ";
					}
					result += upperCaseStr[0] + column + upperCaseStr[1] + " " + operator.toUpperCase() + " " + upperCaseStr[0] + sep + values[i] + sep + upperCaseStr[1];
					pos++;
				}
			}
			if(values.length > 1 && !result.equals("")){
				result= "(" + result + ")";
			}
		}
		
		return result;
	}
	
	private static String makeOrderByStatments(SmartRequest srequest){
		String result= "";
		String[] sortColumns= srequest.getParameterArray("sort_columns");
		String[] sortMethods= srequest.getParameterArray("sort_methods");
		
		// A missing sort method is checked as "", which SORT_METHOD allows: columns {"name","id"}
		// with methods {"desc"} give "name desc, id ".
		if(sortColumns !=null && sortColumns.length > 0){
			for(int i=0; i<sortColumns.length; i++){
				if(i>0){
					result += ", ";
				}
				result += checkWord(sortColumns[i], COLUMN) + " " + checkWord(sortMethods != null && i < sortMethods.length ? sortMethods[i] : "", SORT_METHOD);
			}
		}
		
		return result;
	}
	
	/**
	 * Removes "--", double quotes and backslashes, and doubles single quotes; null or blank input
	 * comes back unchanged. Example: "tom's and jerry" becomes "tom''s  jerry".
	 */
	private static String protectWord(String source){
		if(source==null || source.trim().equals("")){
			return source;
		}
		
		String[][] words = new String[][]{{"--", ""},{"'", "''"}, {"\"",""}, {"\\\\",""}};
		String[][] couplers = new String[][]{{"OR",""},{"AND",""}};
		
		for(int i=0; i<words.length; i++){
			source= source.replaceAll(words[i][0], words[i][1]);
		}
		// strip the coupler keywords written as words, in any case
		for(int j=0; j<couplers.length; j++){
			// \b keeps words such as "ORDER" or "band" intact; only standalone OR/AND in any case
			// are removed.
			source= source.replaceAll("(?i)\\b" + couplers[j][0] + "\\b", couplers[j][1]);
		}
		
		return source;
	}

	/** SQL 문에 그대로 들어가는 단어가 허용 형식이 아니면 예외를 던진다. */
	private static String checkWord(String word, String pattern){
		// Trimming is only for the match; the word is returned as given.
		if(word == null || !word.trim().matches(pattern)){
			throw new IllegalArgumentException("Not allowed in SQL : " + word);
		}
		return word;
	}
}
