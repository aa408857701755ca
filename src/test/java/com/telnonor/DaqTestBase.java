package com.telnonor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Loads the program's own context (no pollers profile) against the hosts that stubs/start-hosts.sh starts.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class DaqTestBase {

	protected JdbcTemplate jdbc;

	@Autowired
	public void setDataSource(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	/** Writes a file (UTF-8) and returns it. */
	protected static File write(String folder, String name, String content) throws IOException {
		File file = new File(folder, name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}
}
