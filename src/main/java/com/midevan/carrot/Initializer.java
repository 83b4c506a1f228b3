/*
 * Bootstraps the application. It configures Log4J from the web app's config directory, loads the
 * shared properties, tests one pooled database connection, sets up the mail sender from the mail.*
 * properties, and enables the scheduler. The same sequence runs when the servlet loads and again
 * on every GET or POST. All steps sit in one try block, so any exception skips the steps after it
 * and is only logged.
 */
package com.midevan.carrot;

import com.midevan.carrot.log.LogUtil;
import com.midevan.carrot.mail.SendMail;
import com.midevan.carrot.pool.PoolHandler;
import com.midevan.carrot.property.CommonProperty;
import com.midevan.carrot.schedule.ScheduleManager;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;

public class Initializer extends HttpServlet {

	/**
	 * HttpServlet calls this after storing the servlet config, so getServletConfig() in
	 * initialize() is already usable.
	 */
	public void init() {
		initialize();
	}

	/**
	 * Each request re-runs the whole setup and writes nothing to the response.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		initialize();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		initialize();
	}

	private void initialize() {
		try {

			ServletContext servletCtx = getServletConfig().getServletContext();

			String documentRootPath = servletCtx.getRealPath("");
			// Paths are joined by plain concatenation, so config-directory must start and end with
			// a separator. For example, root /app with /WEB-INF/config/ gives
			// /app/WEB-INF/config/log4j.properties. A null real path becomes the text null through
			// String.valueOf.
			String configDirPath = getInitParameter("config-directory");

			// Log4J 설정값 정의
			PropertyConfigurator.configure(new StringBuffer(String.valueOf(documentRootPath)).append(configDirPath).append("log4j.properties").toString());

			// CommonProperty에 config 폴더 패스 저장
			CommonProperty.setWebAppHome(documentRootPath);

			// CommonProperty properties파일들 로드
			CommonProperty.init(configDirPath);

			// Logging
			LogUtil.info(returnLineStr());
			LogUtil.info("\u25b6 Carrot 1.5.1 initializer Start");
			LogUtil.info(new StringBuffer("   1. Properties Instance created : ").append(documentRootPath).append(configDirPath).append("*.properties").toString());

			// DB Connection Check
			String poolManagerName = CommonProperty.getPoolManagerName();
			String defaultResourceName = CommonProperty.getDefaultResourceName();
			// checkConnection() turns a database problem into the word failed in this log line
			// instead of ending initialization.
			LogUtil.info(new StringBuffer("   2. Connection (").append(defaultResourceName).append(") check in ").append(poolManagerName).append(" Pool Manager : ").append(checkConnection()).toString());

			// Create SendMail Instance
			SendMail sendMail = new SendMail();
			String host = CommonProperty.getProperty("mail.host");
			String protocol = CommonProperty.getProperty("mail.protocol");
			String characterSet = CommonProperty.getProperty("mail.characterSet");
			String isAuth = CommonProperty.getProperty("mail.isAuth");
			String user = CommonProperty.getProperty("mail.user");
			String password = CommonProperty.getProperty("mail.password");
			sendMail.init(host, protocol, characterSet, isAuth, user, password);

			LogUtil.info("   3. SendMail Instance initialized ");
			LogUtil.info(new StringBuffer("     * Mail Host : ").append(host).toString());
			LogUtil.info(new StringBuffer("     * Mail Protocol : ").append(protocol).toString());
			LogUtil.info(new StringBuffer("     * Mail CharacterSet : ").append(characterSet).toString());
			LogUtil.info(new StringBuffer("     * Mail Check Auth : ").append(isAuth).toString());
			LogUtil.info(new StringBuffer("     * Mail Check user : ").append(user).toString());
			// A fixed mask is logged in place of the password value.
			LogUtil.info(new StringBuffer("     * Mail Check password : ").append("********").toString());

			// Schedule Manager 를 실행시킨다.
			LogUtil.info("   4. Scheduler initialized");
			ScheduleManager.setEnable(true);
			ScheduleManager.getInstance();

			LogUtil.info(returnLineStr());

		} catch (Exception e) {
			// The exception is swallowed here, so the container still treats the servlet as
			// loaded.
			LogUtil.error("   * initialization failed..  [Exception]");
			LogUtil.info(returnLineStr());
			LogUtil.error(e);
		}
	}

	private String returnLineStr() {
		return "=================================================================================================";
	}

	/**
	 * Returns successed only when the pool hands back a non-null connection. It returns failed
	 * otherwise, or on any exception, which is logged. Errors from close() are ignored, so they
	 * never replace the status.
	 */
	private String checkConnection() {
		String check = "failed";
		PoolHandler poolHandler = new PoolHandler(false);
		try {
			Connection conn = poolHandler.getConnection();
			if (conn != null) {
				check = "successed";
			}
			poolHandler.close();
		} catch (Exception e) {
			try {
				poolHandler.close();
			} catch (Exception ex) {
			}
			LogUtil.error(e);
		} finally {
			try {
				poolHandler.close();
			} catch (Exception ex) {
			}
		}
		return check;
	}

	private void uninitialize() {

	}

	public void destroy() {
		super.destroy();
		uninitialize();
	}
}
