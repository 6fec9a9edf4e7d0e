/*
 * Supplies the MySQL-specific pieces of the module: adapters that wrap a connection, the driver
 * class name, the connection properties and their defaults, and the ping statement that
 * DataSourceWrappedManager runs before opening an adapter. parseDatabaseProperties splits a
 * jdbc:mysql URL into host, port, database name, user and password. createJdbcUrl goes the other
 * way: it validates all five properties and builds a URL with fixed options and URL-encoded
 * credentials. checkConnection opens a real connection and reports the server's version details.
 */
package com.alterel.tm.dba.factories;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.DatabaseAdapterFactory;
import com.alterel.tm.dba.core.DatabaseProperty;
import com.alterel.tm.dba.core.DatabaseType;
import com.alterel.tm.dba.impl.MySQLAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MySQLAdapterFactory implements DatabaseAdapterFactory {

    private static final String MySQL_PREFIX = "mysql";
    private static final String USER_URL_PARAMETER = "user";
    private static final String PASSWORD_URL_PARAMETER = "password";
    /**
     * The two %s slots take the user and password after URL encoding, so a user "a&b" is written
     * as "user=a%26b".
     */
    private static final String JDBC_MYSQL_URL_QUERY_STRING_MASK
            = "allowMultiQueries=true"
            + "&characterEncoding=UTF-8"
            + "&user=%s"
            + "&password=%s";

    @Override
    public DatabaseAdapter open(Connection cn, String dbName) {
        return new MySQLAdapter(cn, dbName);
    }

    @Override
    public String getDriverName() {
        // checkConnection loads and registers this class only when DriverManager has no driver for
        // the URL.
        return "com.mysql.jdbc.Driver";
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.mysql;
    }

    @Override
    public List<DatabaseProperty> getDatabaseProperties() {
        // The order here matches the order in which parseDatabaseProperties fills its result map.
        return Arrays.asList(
                DatabaseProperty.host,
                DatabaseProperty.port,
                DatabaseProperty.databaseName,
                DatabaseProperty.user,
                DatabaseProperty.password);
    }

    /**
     * Parses the url as a URI after stripping the "jdbc:" prefix.
     */
    @Override
    public Map<DatabaseProperty, String> parseDatabaseProperties(String jdbcUrl) throws SQLException {
        if (StringUtils.isBlank(jdbcUrl))
            throw new IllegalArgumentException("url is required parameter.");
        
        jdbcUrl = jdbcUrl.trim();
        
        //validate database url
        if (!StringUtils.startsWithIgnoreCase(jdbcUrl, "jdbc:"))
            throw new SQLException(String.format("'%s' it's not jdbc url.", jdbcUrl));

        URI urlObject;
        try {
            urlObject = new URI(StringUtils.removeStartIgnoreCase(jdbcUrl.replaceAll(" ", "%20"), "jdbc:"));
        } catch (URISyntaxException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
        String scheme = urlObject.getScheme();
        if (!MySQL_PREFIX.equalsIgnoreCase(scheme))
            throw new SQLException(String.format("Wrong db type '%s', expected '%s'.", scheme, MySQL_PREFIX));
        
        String host = urlObject.getHost();
        // A URL without a port yields getPort() of -1, so the default port is used instead.
        String port = urlObject.getPort() == -1
                ? getDefaultPropertyValues().get(DatabaseProperty.port) : String.valueOf(urlObject.getPort());
        String databaseName = StringUtils.removeStart(urlObject.getPath(), "/");
        String user = null;
        String password = null;
        String query = urlObject.getQuery();
        // A URL without a query gives null, which is treated as having no parameters.
        String[] parameters = query == null ? new String[0] : query.split("&");
        for (String str : parameters) {
            // Matching is by exact parameter name; a later match overwrites an earlier one.
            String[] kv = str.split("=", 2);
            if (kv[0].equalsIgnoreCase(USER_URL_PARAMETER)) {
                // Only the first "=" separates name and value, so the value may itself contain "=".
                if (kv.length != 2 || kv[1].isEmpty())
                    throw new SQLException(USER_URL_PARAMETER + " can't be empty");
                user = kv[1];
            }
            if (kv[0].equalsIgnoreCase(PASSWORD_URL_PARAMETER)) {
                if (kv.length != 2 || kv[1].isEmpty())
                    throw new SQLException(PASSWORD_URL_PARAMETER + " can't be empty");
                password = kv[1];
            }
        }

        // LinkedHashMap keeps the same order as getDatabaseProperties. User and password stay null
        // when absent, and any other parameter is ignored.
        Map<DatabaseProperty, String> parametersMap = new LinkedHashMap<>();
        parametersMap.put(DatabaseProperty.host, host);
        parametersMap.put(DatabaseProperty.port, port);
        parametersMap.put(DatabaseProperty.databaseName, databaseName);
        parametersMap.put(DatabaseProperty.user, user);
        parametersMap.put(DatabaseProperty.password, password);
        
        return parametersMap;
    }
    
    @Override
    public String createJdbcUrl(Map<DatabaseProperty, String> parameters) throws SQLException {
        // Each property must be present as a key and also pass its own value check; a missing key
        // and a bad value give different messages.
        if (!parameters.containsKey(DatabaseProperty.host))
            throw new SQLException("host can't be empty or null.");
        String host = parameters.get(DatabaseProperty.host);
        if (StringUtils.isBlank(host))
            throw new SQLException("host can't be empty or null.");
        
        int port;
        if (!parameters.containsKey(DatabaseProperty.port))
            throw new SQLException("port is requried parameter.");
        String stringPort = parameters.get(DatabaseProperty.port);
        if (!StringUtils.isNumeric(stringPort))
            throw new SQLException("port must be numeric");
        
        // isNumeric accepts only digits, so "-1" or "33.06" is rejected above. A digit string too
        // large for int, such as "99999999999", throws NumberFormatException here instead of
        // SQLException.
        port = Integer.parseInt(stringPort);
        
        if (!parameters.containsKey(DatabaseProperty.databaseName))
            throw new SQLException("databaseName is required paramter.");
        
        String dbName = parameters.get(DatabaseProperty.databaseName);
        if (StringUtils.isBlank(dbName))
            throw new SQLException("dbName can't be empty or null.");
        
        String user;
        if (!parameters.containsKey(DatabaseProperty.user))
            throw new SQLException("user is required paramter.");
        
        user = parameters.get(DatabaseProperty.user);
        if (StringUtils.isBlank(user))
            throw new SQLException("user can't be empty or null.");
        
        String password;
        if (!parameters.containsKey(DatabaseProperty.password))
            throw new SQLException("password is required paramter.");
        
        password = parameters.get(DatabaseProperty.password);
        if (StringUtils.isBlank(password))
            throw new SQLException("password can't be empty or null.");
        
        // user and password are URL-encoded, so an "&" or "=" inside them stays part of the value.
        URI uri;
        try {
            String queryString = String.format(JDBC_MYSQL_URL_QUERY_STRING_MASK,
                    URLEncoder.encode(user, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
            //build the url as a URI, prefix "jdbc:" and decode it, then append the encoded query string
            uri = new URI(MySQL_PREFIX, null, host, port, "/" + dbName, null, null);
            String dbUrl = "jdbc:" + uri.toString();
            return URLDecoder.decode(dbUrl, "UTF-8") + "?" + queryString;
        } catch (URISyntaxException ex) {
            throw new SQLException(ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            // Java always supports UTF-8, so this branch is not expected to run.
            return "";
        }
    }

    @Override
    public Map<DatabaseProperty, String> getDefaultPropertyValues() {
        // A new map is built on each call, so a caller may change it freely. Only host and port
        // have defaults, and parseDatabaseProperties uses the port default when the URL has none.
        Map<DatabaseProperty, String> result = new HashMap<>();
        result.put(DatabaseProperty.host, "localhost");
        result.put(DatabaseProperty.port, "3306");
        return result;
    }

    @Override
    public String checkConnection(String url) throws SQLException {
        try {
            // getDriver throws SQLException when no registered driver accepts the URL; only in
            // that case is the driver class loaded and registered.
            DriverManager.getDriver(url);
        } catch (SQLException ex) {
            try {
                DriverManager.registerDriver((Driver) Class.forName(getDriverName()).newInstance());
            } catch (Exception ex1) {
                throw new SQLException("Error registering MySQL jdbc driver", ex1);
            }
        }
        // The connection, statement and result set are all closed by try-with-resources, even when
        // the query fails.
        try (Connection cn = DriverManager.getConnection(url)) {
            try (Statement st = cn.createStatement()) {
                try (ResultSet rs = st.executeQuery("SHOW VARIABLES where variable_name like 'version%'")) {
                    // These defaults remain for any variable the server does not return.
                    String version = "unknown",
                            comment = "MySQL",
                            os = "Unknown OS",
                            arch = "?";
                    while(rs.next()) {
                        if (rs.getString(1).equalsIgnoreCase("version"))
                            version = rs.getString(2);
                        else if (rs.getString(1).equalsIgnoreCase("version_comment"))
                            comment = rs.getString(2);
                        else if (rs.getString(1).equalsIgnoreCase("version_compile_machine"))
                            arch = rs.getString(2);
                        else if (rs.getString(1).equalsIgnoreCase("version_compile_os"))
                            os = rs.getString(2);
                    }
                    // Comment C, version V, os O and arch A give "C V O(A)".
                    return String.format("%s %s %s(%s)", comment, version, os, arch);
                } 
            }
        }
    }

    @Override
    public String getConnectionTestStatement() {
        // DataSourceWrappedManager runs this on each new connection, and a failure closes that
        // connection before the error propagates.
        return "/* ping */ select 1";
    }
    
    
}
