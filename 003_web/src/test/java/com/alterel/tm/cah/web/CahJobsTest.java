package com.alterel.tm.cah.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alterel.tm.cah.core.entity.users.UserRepository;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The jobs of CAH through the started program on a clean cah_test database, in the order an
 * operator meets them: forced password change of the seeded admin, users, SAM keys, history,
 * settings, CADs and the pages.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "app.datasource.jdbc-url=jdbc:mysql://localhost:3306/cah_test?nullDatabaseMeansCurrent=true")
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CahJobsTest {

    private static final String DB_URL = "jdbc:mysql://localhost:3306/cah_test";
    private static final String ADMIN_PW = "Adm1n!pass";
    private static final String OP_PW = "0per@tor1";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private UserRepository userRepository;

    /** Test data and checks go straight to the database; the program's pool does not auto-commit. */
    private final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(DB_URL, "security", "security"));

    @LocalServerPort
    private int webPort;

    @BeforeAll
    static void cleanDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "security", "security");
             Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("show tables")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            st.execute("SET FOREIGN_KEY_CHECKS=0");
            for (String t : tables) {
                st.execute("DROP TABLE `" + t + "`");
            }
        }
    }

    @DynamicPropertySource
    static void isoPort(DynamicPropertyRegistry registry) throws Exception {
        int isoPort;
        try (ServerSocket s = new ServerSocket(0)) {
            isoPort = s.getLocalPort();
        }
        File ports = File.createTempFile("cah-ports", ".properties");
        ports.deleteOnExit();
        Files.writeString(ports.toPath(), "server.tcpip.1.port=" + isoPort + "\nserver.tcpip.1.protocol=iso8583\n");
        registry.add("cnf.configFiles[com.alterel.tm.server.EndpointsDispatcher$TcpIpConfig]",
                () -> ports.toURI().toString());
    }

    private static RequestPostProcessor admin() {
        return httpBasic("admin", ADMIN_PW);
    }

    private static RequestPostProcessor operator() {
        return httpBasic("op1", OP_PW);
    }

    private void changePassword(String login, String oldPw, String newPw, int expectedStatus) throws Exception {
        mvc.perform(post("/changePasswordSave").param("usernamepasswordchange", login)
                .param("oldPassword", oldPw).param("newPassword", newPw))
                .andExpect(status().is(expectedStatus));
    }

    private void addUser(String login, String password, int expectedStatus) throws Exception {
        mvc.perform(put("/api/users").with(admin()).param("login", login).param("name", "N")
                .param("surname", "S").param("email", login + "@example.com").param("password", password)
                .param("role_id", String.valueOf(roleId("operator"))))
                .andExpect(status().is(expectedStatus));
    }

    private long roleId(String name) {
        return jdbc.queryForObject("select __id__ from user_roles where name = ?", Long.class, name);
    }

    private JsonElement json(String body) {
        return JsonParser.parseString(body);
    }

    @Test
    @Order(2)
    void seededAdminMustChangePasswordThenLogsInAndOut() throws Exception {
        mvc.perform(formLogin("/login/").user("admin").password("admin"))
                .andExpect(redirectedUrl("/changePassword/admin"));
        mvc.perform(get("/changePassword/admin"))
                .andExpect(view().name("change-password"))
                .andExpect(model().attribute("usernamepasswordchange", "admin"));
        // a password that breaks the rules is refused and the old one stays
        changePassword("admin", "admin", "short1!", 400);
        changePassword("admin", "wrong", ADMIN_PW, 400);
        changePassword("admin", "admin", ADMIN_PW, 200);

        mvc.perform(formLogin("/login/").user("admin").password(ADMIN_PW)).andExpect(redirectedUrl("/"));
        mvc.perform(formLogin("/login/").user("admin").password("admin")).andExpect(redirectedUrl("/login/?error=true"));
        mvc.perform(get("/").with(admin())).andExpect(view().name("users"));
        mvc.perform(get("/logout/").accept(MediaType.TEXT_HTML)).andExpect(redirectedUrl("/login/?logout=true"));
    }

    @Test
    @Order(3)
    void adminManagesUsersAndKeepsTheLastAdmin() throws Exception {
        String roles = mvc.perform(get("/api/users/roles").with(admin())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        assertThat(roles).contains("\"name\":\"admin\"").contains("\"name\":\"operator\"");

        addUser("op1", "nodigits!", 400);
        addUser("op1", "Start1!x", 200);
        addUser("op1", "Start1!x", 400);
        changePassword("op1", "Start1!x", OP_PW, 200);

        mvc.perform(post("/api/users").with(admin()).param("originalLogin", "op1").param("newLogin", "op1")
                .param("name", "Oper").param("surname", "S").param("email", "op1@example.com")
                .param("password", "******").param("role_id", String.valueOf(roleId("operator"))))
                .andExpect(status().isOk());

        // a password used in the last 12 months is refused
        mvc.perform(post("/api/users").with(admin()).param("originalLogin", "op1").param("newLogin", "op1")
                .param("name", "Oper").param("surname", "S").param("email", "op1@example.com")
                .param("password", OP_PW).param("role_id", String.valueOf(roleId("operator"))))
                .andExpect(status().isBadRequest());

        JsonArray users = json(mvc.perform(get("/api/users").with(admin())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString()).getAsJsonArray();
        assertThat(users).hasSize(2);
        for (JsonElement u : users) {
            assertThat(u.getAsJsonObject().get("password").getAsString()).isEqualTo("******");
            boolean isAdmin = u.getAsJsonObject().get("login").getAsString().equals("admin");
            assertThat(u.getAsJsonObject().get("canBeRemoved").getAsBoolean()).isEqualTo(!isAdmin);
            if (!isAdmin) {
                assertThat(u.getAsJsonObject().get("name").getAsString()).isEqualTo("Oper");
            }
        }

        // the last admin can neither be deleted nor lose its role
        mvc.perform(delete("/api/users").with(admin()).param("login", "admin")).andExpect(status().isBadRequest());
        mvc.perform(post("/api/users").with(admin()).param("originalLogin", "admin").param("newLogin", "admin")
                .param("name", "Admin").param("surname", "Admin").param("email", "admin@admin.com")
                .param("password", "******").param("role_id", String.valueOf(roleId("operator"))))
                .andExpect(status().isBadRequest());

        addUser("gone", "Start1!x", 200);
        mvc.perform(delete("/api/users").with(admin()).param("login", "gone")).andExpect(status().isOk());
        assertThat(userRepository.findUserByLogin("gone")).isEmpty();
    }

    @Test
    @Order(4)
    void fifthBadPasswordLocksTheAccount() throws Exception {
        addUser("lock1", "Start1!x", 200);
        changePassword("lock1", "Start1!x", "Good1!pass", 200);
        for (int i = 0; i < 5; i++) {
            mvc.perform(get("/").with(httpBasic("lock1", "bad"))).andExpect(status().isUnauthorized());
        }
        assertThat(userRepository.findUserByLogin("lock1").get().getActive()).isEqualTo(0);
        mvc.perform(get("/").with(httpBasic("lock1", "Good1!pass"))).andExpect(status().isUnauthorized());
    }

    @Test
    @Order(5)
    void rolesSeparateAdminAndOperatorPages() throws Exception {
        mvc.perform(get("/api/sam_sn").with(admin())).andExpect(status().isForbidden());
        mvc.perform(get("/certs/").with(admin())).andExpect(status().isForbidden());
        mvc.perform(get("/api/users").with(operator())).andExpect(status().isForbidden());
        mvc.perform(get("/").with(operator())).andExpect(view().name("index"));
    }

    @Test
    @Order(6)
    void operatorManagesCads() throws Exception {
        mvc.perform(post("/certs/create").with(operator()).param("ip", "127.0.0.1").param("port", "9399")
                .param("status", "SWITCH_OFF").param("withoutcerts", "true")).andExpect(status().isOk());
        mvc.perform(post("/certs/create").with(operator()).param("ip", "127.0.0.1").param("port", "9399")
                .param("status", "SWITCH_OFF").param("withoutcerts", "true")).andExpect(status().isBadRequest());
        JsonArray cads = json(mvc.perform(get("/certs/cads").with(operator())).andReturn().getResponse()
                .getContentAsString()).getAsJsonArray();
        assertThat(cads).hasSize(1);
        String id = cads.get(0).getAsJsonObject().get("id").getAsString();

        mvc.perform(post("/certs/update").with(operator()).param("id", id).param("ip", "127.0.0.1")
                .param("port", "9398").param("status", "SWITCH_OFF").param("defaultCad", "true")
                .param("withoutcerts", "true")).andExpect(status().isOk());
        mvc.perform(get("/certs/").with(operator())).andExpect(view().name("certs"))
                .andExpect(model().attributeExists("cads", "version", "releaseDate"));
        mvc.perform(post("/certs/buildTree").with(operator()).param("id", id))
                .andExpect(status().isOk()).andExpect(content().string("[]"));
        // no CAD device listens there: reading its certificates fails and nothing is saved
        mvc.perform(post("/certs/create").with(operator()).param("ip", "127.0.0.1").param("port", "9397")
                .param("status", "ACTIVE")).andExpect(status().isBadRequest());

        mvc.perform(post("/certs/deleteCad").with(operator()).param("idCad", id)).andExpect(status().isOk());
        assertThat(mvc.perform(get("/certs/cads").with(operator())).andReturn().getResponse()
                .getContentAsString()).isEqualTo("[]");
    }

    @Test
    @Order(7)
    void operatorLoadsAndSwitchesSamKeys() throws Exception {
        mvc.perform(post("/certs/create").with(operator()).param("ip", "127.0.0.1").param("port", "9396")
                .param("status", "SWITCH_OFF").param("withoutcerts", "true")).andExpect(status().isOk());
        // the KCV of a CAD comes from the device; here the test gives it one
        jdbc.update("update CAH_CAD set KCV_ZMK = ? where IP_PORT = ?", "ABC123", 9396);

        assertThat(loadSam("sam1;0A0B0C;x;ABC123\nSAM2;0D0E;y;ABC123\n", 200)).contains("2 SAM keys were loaded.");
        // the unused third field may hold spaces
        assertThat(loadSam("SAM4;0A0B;spare key;ABC123\n", 200)).contains("1 SAM keys were loaded.");
        assertThat(loadSam("SAM3;0A0B;ABC123\n", 400)).contains("Expected 4 entries but actually was 3");
        assertThat(loadSam("SAM3;0A0B;x;ABCDEFG\n", 400)).contains("can\\u0027t be blank. Or maximum size 6");
        // no CAD has this KCV
        loadSam("SAM3;0A0B;x;FFFFFF\n", 500);

        String sams = mvc.perform(get("/api/sam_sn").with(operator()).param("snMask", "SAM"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(sams).contains("SAM1").contains("SAM2").doesNotContain("SAM3");

        mvc.perform(post("/api/sam/change_status").with(operator()).param("samSN", "sam1")).andExpect(status().isOk());
        assertThat(jdbc.queryForObject("select status from sam_keys where sam_sn = ?", Integer.class, "SAM1")).isEqualTo(1);
        assertThat(mvc.perform(get("/api/sam_sn").with(operator()).param("samStatus", "0")).andReturn()
                .getResponse().getContentAsString()).contains("SAM2").doesNotContain("SAM1");
    }

    private String loadSam(String csv, int expectedStatus) throws Exception {
        MockMultipartFile file = new MockMultipartFile("samFile", "sam.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8));
        return mvc.perform(multipart("/api/sam").file(file).with(operator()))
                .andExpect(status().is(expectedStatus)).andReturn().getResponse().getContentAsString();
    }

    @Test
    @Order(8)
    void operatorReadsHistoryAndCadStatus() throws Exception {
        long samId = jdbc.queryForObject("select __id__ from sam_keys where sam_sn = ?", Long.class, "SAM2");
        jdbc.update("insert into devices (device_sn, device_type) values (?, ?)", "POS-1", 0);
        long deviceId = jdbc.queryForObject("select __id__ from devices where device_sn = ?", Long.class, "POS-1");
        jdbc.update("insert into issues_history (sam_id, device_id, vendor, model, client_ip, status, event_time)"
                + " values (?, ?, ?, ?, ?, ?, now())", samId, deviceId, "V", "M", "/127.0.0.1:5000", 0);

        String history = mvc.perform(get("/api/requests").with(operator()).param("deviceSNMask", "POS"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(history).contains("\"samSN\":\"SAM2\"").contains("\"deviceSN\":\"POS-1\"").contains("\"all\":1");
        assertThat(mvc.perform(get("/api/requests").with(operator()).param("samSNMask", "SAM1")).andReturn()
                .getResponse().getContentAsString()).contains("\"all\":0");
        // a "to" date takes in the whole of that day
        jdbc.update("update issues_history set event_time = curdate() + interval 23 hour + interval 30 minute where device_id = ?", deviceId);
        assertThat(mvc.perform(get("/api/requests").with(operator()).locale(Locale.US).param("deviceSNMask", "POS")
                .param("eventTimeTo", DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(new Date())))
                .andReturn().getResponse().getContentAsString()).contains("\"all\":1");
        mvc.perform(get("/api/requests").with(operator()).param("eventTimeFrom", "yesterday"))
                .andExpect(status().isBadRequest());

        mvc.perform(get("/api/cad_status").with(operator())).andExpect(content().json("{\"status\":\"idle\"}"));
    }

    @Test
    @Order(9)
    void operatorReadsAndSavesSettings() throws Exception {
        mvc.perform(get("/settings/").with(operator())).andExpect(view().name("settings"))
                .andExpect(model().attribute("queue_size", "100"))
                .andExpect(model().attribute("minimum_days_exparied", "180"));
        mvc.perform(post("/settings/").with(operator()).param("queue_size", "ten").param("minimum_days_exparied", "30"))
                .andExpect(status().isBadRequest());
        mvc.perform(post("/settings/").with(operator()).param("queue_size", "50").param("minimum_days_exparied", "30"))
                .andExpect(redirectedUrl("/settings/"));
        mvc.perform(get("/settings/").with(operator())).andExpect(model().attribute("queue_size", "50"))
                .andExpect(model().attribute("minimum_days_exparied", "30"));
    }

    @Test
    @Order(10)
    void pagesRenderOnJetty() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://localhost:" + webPort + "/cah";
        HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "/login/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(login.statusCode()).isEqualTo(200);
        assertThat(login.body()).contains("name=\"username\"").contains("name=\"password\"");

        String auth = "Basic " + Base64.getEncoder().encodeToString(("op1:" + OP_PW).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> certs = client.send(HttpRequest.newBuilder(URI.create(base + "/certs/"))
                .header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(certs.statusCode()).isEqualTo(200);
        assertThat(certs.body()).contains("<td>9396</td>").contains("name=\"withoutcerts\"");
    }
}
