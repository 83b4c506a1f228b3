/*
 * Holds the application's configuration as static state shared by every caller. setWebAppHome must
 * run before init, because init prefixes webAppHome to the configuration directory path. init
 * merges every matching properties file in that directory into one Properties object and caches
 * two of its keys. All lookups read that shared object, so calling them before init fails with
 * NullPointerException.
 */
package com.midevan.carrot.property;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class CommonProperty
{
	private static Properties commonProps;
	private static String webAppHome;
	private static String poolManagerName;
	private static String defaultResourceName;  

	public static void init(String configFilePath) throws Exception
	{
		// 설정 파일 로드 
		commonProps = loadProperties(webAppHome + configFilePath);

		// If loadProperties returned null (the path is not a directory, or it lists no files),
		// this line throws NullPointerException.
		poolManagerName = commonProps.getProperty("usedPoolManager");
		defaultResourceName = commonProps.getProperty("defaultResourceName");
	}
	
	public static void setWebAppHome(String documentRootPath)
    {
        webAppHome = documentRootPath;
    }

    public static String getWebAppHome()
    {
        return webAppHome;
    }

	public static String getPoolManagerName()
	{
		return poolManagerName;
	}
	public static String getDefaultResourceName()
	{
		return defaultResourceName;
	}
	public static String getProperty(String key)
	{
		return commonProps.getProperty(key);
	}
	
	public static String getProperty(String key, String defaultValue)
	{
		return commonProps.getProperty(key, defaultValue);
	}
	
	public static String getMessage(String key)
	{
		try{
			// Properties.load decodes bytes as ISO-8859-1, so re-encoding with 8859_1 recovers the
			// file's raw bytes and decodes them as KSC5601. A missing key throws inside the try,
			// and the method returns "".
			return new String(commonProps.getProperty(key).getBytes("8859_1"),"KSC5601");
		}catch(Exception e)
		{
			return "";
		}	
	}
	
	public static String getRealPath(String key)

	{		
		
		String baseDir = "";
		// The text before the first dot picks the base key, so "upload.dir" reads "upload.base".
		// Keys without a dot get no base.
		int pos = key.indexOf(".");

		if(pos > -1){
			baseDir = getProperty(key.substring(0,pos)
					+ ".base");
			// With no base, webAppHome minus its last character is used, e.g. "/app/" becomes
			// "/app", which is then joined with the value "/files".
			if(baseDir == null || baseDir.equals(""))
				baseDir = getWebAppHome().substring(0, getWebAppHome().length()-1);
		}
		return (baseDir + getVirtualPath(key)).replace("/",File.separator);
	}
	
	public static String getVirtualPath(String key)
	{
		// Throws NullPointerException when the key is absent.
		return getProperty(key).replace("/",File.separator);
	}
	
	/*  설정값들의 키를 리턴한다. */
	public static Enumeration getPropertyNames()
	{
		return commonProps.propertyNames();
	}


	
	/*  특정 디렉토리 하에 있는 설정파일들을 읽는다. 파일명은 .properties를 확장자로 가지는 모든 파일(단 log4j 파일 제외)을 읽는다.  */
	 private static Properties loadProperties(String confFileDir)
     {
            Properties   result = null;
            File         confFile = null;
            FileInputStream confStream = null;
           
            try
            {
                   File configDir = new File(confFileDir);
                   
                   if(configDir.isDirectory())
                   {
                   		File[] configFiles = configDir.listFiles();
                   		
                   		if(configFiles != null && configFiles.length > 0)
                   		{
	                        result = new Properties();
                            
                            // listFiles gives no fixed order, so when a key appears in several
                            // files, which value survives is unspecified.
                            for(int i = 0; i < configFiles.length; i++)
                            {
                               	// 설정 파일의 확장자가 properties로 되어 있지 않은 파일은 제외한다.
                                   	// log4j.properties는 제외한다.
	                            if(configFiles[i].getName().indexOf(".properties") != -1 && configFiles[i].getName().indexOf("log4j") == -1)
	                            {
	                                confStream = new FileInputStream(configFiles[i]);
	                                result.load(confStream);
	                                confStream.close();
	                            }
	                        }
                        }                
                   }
            }catch(Exception e)
            {
                  try{
                      if(confStream != null) confStream.close();
                  }catch(Exception e1){}

                  // After a failure, the keys already loaded stay in result, which is returned
                  // partly filled.
                  e.printStackTrace();
            } finally
            {
                  try{
                      if(confStream != null) confStream.close();
                  }catch(Exception e){}            
            }
            return result;
     }



	
}
