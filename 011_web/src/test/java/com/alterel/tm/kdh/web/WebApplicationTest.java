/*
 * Runs end-to-end tests through MockMvc on the full Spring Boot context. Before the context loads,
 * a static block copies the config files to target/test-config and points the HSM port at an
 * HsmStandIn started there. Each test acts as "tnm" unless it overrides the user. seededRoleUsers
 * creates "tnm" and "rcm" first, since setupBefore TEST_EXECUTION loads the user only after the
 * BeforeEach methods. The json and upload helpers parse replies and poll long operations. SN and
 * clock-based ids keep rows apart between runs on the same database.
 */
package com.alterel.tm.kdh.web;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.services.HistoryService;
import com.alterel.tm.kdh.core.services.RequestType;
import com.alterel.tm.kdh.web.model.UserRoleInfo;
import com.alterel.tm.kdh.web.service.UserService;
import com.alterel.tm.kdh.web.service.impl.UserDetailServiceImpl;
import com.alterel.tm.stubs.hsm.HsmStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.TestExecutionEvent;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The jobs of the KDH web program through the started context against MariaDB (database
 * kdh_web_test), logged in as a user with the seeded role "TNM operator".
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "app.datasource.jdbc-url=jdbc:mysql://localhost:3306/kdh_web_test?nullDatabaseMeansCurrent=true",
    "cnf.configFiles[com.alterel.tm.kdh.impl.services.SecurityServiceImpl$SecurityConfig]=file:target/test-config/lmk.properties",
    "cnf.configFiles[com.alterel.tm.kdh.impl.services.SecurityServiceImpl$X509Config]=file:target/test-config/x509.properties",
    "cnf.configFiles[com.alterel.tm.kdh.impl.hsm.PayShield9000$HsmConfig]=file:target/test-config/hsm.properties",
    "cnf.configFiles[com.alterel.tm.kdh.impl.propertyconfig.TWOConfigBean$TwoSettings]=file:target/test-config/two.properties",
    "cnf.configFiles[com.alterel.tm.kdh.impl.propertyconfig.KeyCountConfig$FreeKeyLimitSettings]=file:target/test-config/keyLimit.properties",
    "cnf.configFiles[com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor$KeyExpireConfig]=file:target/test-config/keyExpire.properties"})
@AutoConfigureMockMvc
@WithUserDetails(value = "tnm", setupBefore = TestExecutionEvent.TEST_EXECUTION)
class WebApplicationTest {

  // Static so that the static block can start it before Spring reads hsm.properties; the settings
  // test reuses its port.
  private static HsmStandIn hsm;

  static {
    // the settings tests save their files, so they work on copies; the HSM is the stand-in on a free port
    try {
      // Copying over target/test-config restores each file from config when the class loads, so
      // settings saved by an earlier run do not carry over.
      File config = new File("target/test-config");
      FileUtils.copyDirectory(new File("config"), config);
      // getPort() returns the port actually bound, and that port is written into the copied
      // hsm.properties below.
      hsm = new HsmStandIn(0, 2);
      File hsmConfig = new File(config, "hsm.properties");
      // Only the exact text hsms.1.port=1500 is replaced. If the source file has another value
      // there, the copy keeps pointing elsewhere.
      FileUtils.writeStringToFile(hsmConfig, FileUtils.readFileToString(hsmConfig, StandardCharsets.UTF_8)
          .replace("hsms.1.port=1500", "hsms.1.port=" + hsm.getPort()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Throwing from the static block fails class initialization, so no test runs against
      // uncopied files.
      throw new IllegalStateException(e);
    }
  }

  // The millisecond timestamp makes the serial number, and every name built from it, differ
  // between runs.
  private static final String SN = "SN" + System.currentTimeMillis();

  @Autowired
  private MockMvc mvc;

  @Autowired
  @Qualifier("kdhService")
  private HistoryService history;

  @Autowired
  private UserService users;

  @Autowired
  private AppDatabaseManager databaseManager;

  @Autowired
  private UserDetailServiceImpl userDetails;

  /** The users "tnm" and "rcm" with the seeded roles "TNM operator" and "RCM operator". */
  @BeforeEach
  void seededRoleUsers() throws Exception {
    for (UserRoleInfo role : users.getUserRoles()) {
      // Only the two seeded role labels map to a login; every other role yields null and is
      // skipped.
      String login = role.getLabel().equals("TNM operator") ? "tnm" : role.getLabel().equals("RCM operator") ? "rcm" : null;
      // Checking getUser first lets this run before every test without adding the same login
      // twice.
      if (login != null && users.getUser(login) == null) {
        // The new user gets the role id read from getUserRoles, so the user's authorities follow
        // that role's privileges.
        users.addUser(login, "N", "S", login + "@example.com", "secret", role.getId());
      }
    }
  }

  private JsonObject json(MvcResult result) throws Exception {
    // Expects the body to be a JSON object; an array or empty body throws and fails the test.
    return JsonParser.parseString(result.getResponse().getContentAsString()).getAsJsonObject();
  }

  /** Uploads a file and waits for the result of its long operation. */
  private JsonObject upload(String url, String part, String content) throws Exception {
    MvcResult started = mvc.perform(multipart(url).file(new MockMultipartFile(part, "f.txt", "text/plain",
        content.getBytes(StandardCharsets.UTF_8)))).andExpect(status().isOk()).andReturn();
    // The start request answers at once with an operationId; the work goes on, and its outcome is
    // read from /api/polls/operations/{id}.
    int id = json(started).get("operationId").getAsInt();
    // At most 100 polls, 100 ms apart: about 10 seconds plus request time before the
    // AssertionError.
    for (int i = 0; i < 100; i++) {
      JsonObject poll = json(mvc.perform(get("/api/polls/operations/" + id)).andExpect(status().isOk()).andReturn());
      // A finished operation carries result on success or stackTraceMessage on failure; callers
      // check which one is present.
      if (poll.has("result") || poll.has("stackTraceMessage")) {
        return poll;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("operation " + id + " did not end");
  }

  @Test
  @WithMockUser
  void loginChecksThePasswordAgainstTheSeededAdmin() throws Exception {
    // WithMockUser only fills the security context here. formLogin still goes through
    // UserDetailServiceImpl and BCrypt, so the right password redirects to / and a wrong one to
    // /login/?error.
    mvc.perform(formLogin("/login/").user("admin").password("admin")).andExpect(redirectedUrl("/"));
    mvc.perform(formLogin("/login/").user("admin").password("wrong")).andExpect(redirectedUrl("/login/?error"));
  }

  @Test
  void pagesRenderTheirViews() throws Exception {
    // The devices page needs canViewDevices, which this test expects tnm's role to hold. The model
    // must also carry version and releaseDate.
    mvc.perform(get("/devices/")).andExpect(view().name("devices")).andExpect(model().attributeExists("version", "releaseDate"));
    mvc.perform(get("/partials/operation.html")).andExpect(view().name("partials/operation"));
  }

  @Test
  void devicesAreImportedListedChangedAndExported() throws Exception {
    // One line holding a serial number and a status separated by a bar imports one device, counted
    // in result.added.
    JsonObject imported = upload("/api/devices/upload", "devices", SN + "|NEW\n");
    assertEquals(1, imported.getAsJsonObject("result").get("added").getAsInt());

    JsonObject list = json(mvc.perform(get("/api/devices").param("serialNumber", SN)).andExpect(status().isOk()).andReturn());
    // Filtering by the unique SN makes index 0 the device just imported.
    JsonObject device = list.getAsJsonArray("devices").get(0).getAsJsonObject();
    assertEquals(SN, device.get("serialNumber").getAsString());
    long id = device.get("id").getAsLong();

    // The status change is recorded in the device history under the acting login, so the history
    // request must contain tnm.
    mvc.perform(post("/api/devices/updateStatus").param("id", "" + id).param("status", "READY")).andExpect(status().isOk());
    mvc.perform(get("/api/devices/history").param("id", "" + id))
        .andExpect(status().isOk()).andExpect(content().string(containsString("tnm")));
    byte[] xls = mvc.perform(get("/api/devices/export/").param("serialNumber", SN))
        .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    // The export is judged by its first byte, 0xD0, not by parsing the file.
    assertEquals((byte) 0xD0, xls[0]);
    mvc.perform(get("/api/devices/" + id + "/history/export")).andExpect(status().isOk());
  }

  @Test
  @WithMockUser
  void ucmsUploadChecksItsOwnBasicAuthentication() throws Exception {
    // With no Authorization header the handler itself answers 403 with its own message, because
    // the chain lets this path through without a login.
    mvc.perform(post("/api/devices/upload/ucms").content("<Configuration/>"))
        .andExpect(status().isForbidden()).andExpect(content().string("You should be authorized."));
    // Builds an HTTP Basic header value: Base64 of the login and password joined by a colon.
    String admin = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    // the seeded administrator may edit users and roles only
    mvc.perform(post("/api/devices/upload/ucms").header("Authorization", admin).content("<Configuration/>"))
        .andExpect(status().isForbidden()).andExpect(content().string("Access denied."));
  }

  @Test
  void keyListsAndConfigsAnswer() throws Exception {
    // Only the shape of each JSON reply is checked, so these assertions hold whatever keys the
    // database contains.
    mvc.perform(get("/api/tmk")).andExpect(jsonPath("$.tmks").isArray()).andExpect(jsonPath("$.total").isNumber());
    mvc.perform(get("/api/tmk/types")).andExpect(jsonPath("$").isArray());
    mvc.perform(get("/api/zmk")).andExpect(jsonPath("$.zmks").isArray()).andExpect(jsonPath("$.total").isNumber());
    mvc.perform(get("/api/configs")).andExpect(jsonPath("$.hostFiidSupported").value(false));
    mvc.perform(get("/statistics/requests/")).andExpect(jsonPath("$.success").exists());
    mvc.perform(get("/statistics/log/")).andExpect(jsonPath("$.entries").isArray());
    // a chart asks only for the points after its last one
    long last = System.currentTimeMillis() - 60000;
    try (DatabaseAdapter adapter = databaseManager.openConnection()) {
      // last is a minute ago. The 3.0 row is a minute before last and the 4.0 row is now, so only
      // 4.0 may come back.
      adapter.insert("statistics", new ColumnValues("stat_key", "net.connections", "value", 3.0, "time_added", new Date(last - 60000)));
      adapter.insert("statistics", new ColumnValues("stat_key", "net.connections", "value", 4.0, "time_added", new Date()));
      // Commit so the rows are visible to the connection that serves the request.
      adapter.commit();
    }
    // last is passed as epoch milliseconds.
    mvc.perform(get("/statistics/connections/").param("last", String.valueOf(last)))
        .andExpect(jsonPath("$[*].value", hasItem(4.0))).andExpect(jsonPath("$[*].value", not(hasItem(3.0))));
  }

  @Test
  void aHostIsNotDeletedWhileAFiidUsesIt() throws Exception {
    // currentTimeMillis % 100000 lies in 0..99999, so the id lies in 1000..100999, varying between
    // runs.
    long hostId = 1000 + System.currentTimeMillis() % 100000;
    mvc.perform(put("/api/hosts").param("id", "" + hostId).param("hostName", "H" + hostId)
        .param("url", "http://localhost").param("clerk", "c").param("password", "p")).andExpect(status().isOk());
    mvc.perform(put("/api/fiid").param("name", "F" + hostId).param("hostId", "" + hostId)).andExpect(status().isOk());
    // The FIID created just above still refers to the host, so the delete is refused with 400.
    mvc.perform(delete("/api/hosts").param("hostId", "" + hostId)).andExpect(status().isBadRequest());
    String fiids = mvc.perform(get("/api/fiid")).andReturn().getResponse().getContentAsString();
    // The regex takes the id of the FIID named F plus hostId from the list text. It relies on "id"
    // coming right before "name" in each object.
    long fiidId = Long.parseLong(fiids.replaceAll(".*\\{\"id\":(\\d+),\"name\":\"F" + hostId + "\".*", "$1"));
    mvc.perform(delete("/api/fiid").param("fiidId", "" + fiidId)).andExpect(status().isOk());
    // Once the FIID is gone, the same delete succeeds.
    mvc.perform(delete("/api/hosts").param("hostId", "" + hostId)).andExpect(status().isOk());
  }

  @Test
  void aRootCertificateIsImportedIntoTheTree() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Test root " + SN);
    JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
    // A self-signed root: subject and issuer are the same name, it is valid from a minute ago to
    // 86400000 ms (one day) ahead, and both key identifiers come from the same public key.
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
        .addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(keys.getPublic()))
        .addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(keys.getPublic()));
    StringWriter pem = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
      // Signed with the matching private key and written as PEM text, which is sent in the
      // certificate parameter.
      writer.writeObject(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
    mvc.perform(put("/api/certs").param("certificate", pem.toString())).andExpect(status().isOk());
    // The CN holds SN, so the listing is checked for this certificate alone.
    mvc.perform(get("/api/certs")).andExpect(content().string(containsString("Test root " + SN)));
    // Text that does not parse as a certificate is refused with 400.
    mvc.perform(put("/api/certs").param("certificate", "garbage")).andExpect(status().isBadRequest());
  }

  @Test
  void rolePrivilegesGuardKeysDevicesAndPages() throws Exception {
    MockMultipartFile tmks = new MockMultipartFile("tmks", "t.xml", "text/xml", "<x/>".getBytes(StandardCharsets.UTF_8));
    // As rcm the chain answers 403, which means rcm's role lacks canLoadTMK; the handler is never
    // reached.
    mvc.perform(multipart("/api/tmk/upload").file(tmks).with(user(userDetails.loadUserByUsername("rcm"))))
        .andExpect(status().isForbidden());
    // As tnm the upload is accepted and started, but the minimal XML body makes the operation end
    // with stackTraceMessage.
    assertTrue(upload("/api/tmk/upload", "tmks", "<x/>").has("stackTraceMessage"));
    // The seeded admin holds only user and role editing privileges, as the ucms test shows, so the
    // keys page is refused.
    mvc.perform(get("/tmk/").with(user(userDetails.loadUserByUsername("admin")))).andExpect(status().isForbidden());
  }

  @Test
  @WithUserDetails("admin")
  void usersAreEditedOnlyWithCanEditUsers() throws Exception {
    // Runs as admin, whose canEditUsers allows adding a user with role id 1; the new login is then
    // found in the user list.
    mvc.perform(put("/api/users").param("login", "u" + SN).param("name", "N").param("surname", "S")
        .param("email", "u@example.com").param("password", "secret").param("role_id", "1")).andExpect(status().isOk());
    mvc.perform(get("/api/users")).andExpect(content().string(containsString("u" + SN)));
  }

  @Test
  @WithMockUser(username = "operator", authorities = "canViewKeys")
  void aUserWithoutCanEditUsersIsRefused() throws Exception {
    // With only canViewKeys, both deleting a user and adding a role are refused with 403.
    mvc.perform(delete("/api/users").param("login", "admin")).andExpect(status().isForbidden());
    mvc.perform(put("/api/users/roles").param("label", "R" + SN)).andExpect(status().isForbidden());
  }

  @Test
  void settingsAreSavedAndOutOfRangeValuesRefused() throws Exception {
    mvc.perform(get("/settings/")).andExpect(view().name("settings")).andExpect(model().attributeExists("groups", "groupList"));
    // The form field name of the HSM idle setting, which the POSTs below use as the parameter key.
    String idle = "param_scalar_config.group.hsm.config.group.hsm.hsm.idle";
    // The value 1 is outside the item's range, so errors in the flash holds this field name. The
    // value 120 saves with no errors at all.
    mvc.perform(post("/settings/").param(idle, "1")).andExpect(flash().attribute("errors", hasKey(idle)));
    mvc.perform(post("/settings/").param(idle, "120")).andExpect(flash().attribute("errors", (Object) null));

    File hsmConfig = new File("target/test-config/hsm.properties");
    // A saved value lands in the copied hsm.properties, which is the file the context was started
    // with.
    assertTrue(FileUtils.readFileToString(hsmConfig, StandardCharsets.UTF_8).contains("hsm.idle=120"));

    // the form posts every row of the table
    String row0 = "param_array_config.group.hsm.hsms.0.";
    String row1 = "param_array_config.group.hsm.hsms.1.";
    // addRow appends a row to the HSM table and redirects back, so row index 1 exists for the post
    // below.
    mvc.perform(post("/settings/addRow/").param("itemId", "config.group.hsm.hsms")).andExpect(status().is3xxRedirection());
    // Row 0 keeps the port of the HsmStandIn so the application still reaches it; row 1 is the new
    // row.
    mvc.perform(post("/settings/").param(row0 + "host", "127.0.0.1").param(row0 + "port", "" + hsm.getPort()).param(row0 + "pool", "1")
        .param(row1 + "host", "127.0.0.2").param(row1 + "port", "1501").param(row1 + "pool", "1"));
    // Form row index 1 is saved as hsms.2, because the file numbers rows from 1 (row 0 is hsms.1).
    assertTrue(FileUtils.readFileToString(hsmConfig, StandardCharsets.UTF_8).contains("hsms.2.host=127.0.0.2"));
    // After row 1 is removed, posting the form without its fields rewrites the file without
    // hsms.2.
    mvc.perform(post("/settings/removeRow/").param("itemId", "config.group.hsm.hsms").param("itemIndex", "1"))
        .andExpect(status().is3xxRedirection());
    mvc.perform(post("/settings/"));
    assertFalse(FileUtils.readFileToString(hsmConfig, StandardCharsets.UTF_8).contains("hsms.2.host"));
  }

  @Test
  void historyPageFiltersAndPages() throws Exception {
    // Adds a successful key request for the unique SN, so the filters below match exactly this
    // entry.
    history.addLogEntry(SN, "vendor", "model", RequestType.keyRequest, "127.0.0.1", true, "done");
    // timeFrom in dd.MM.yyyy lies before the entry, so it is counted: filtered is 1 and the page
    // list is just [1].
    mvc.perform(get("/history/").param("serialNumber", SN).param("timeFrom", "01.01.2020"))
        .andExpect(view().name("history"))
        .andExpect(model().attribute("serialNumber", SN))
        .andExpect(model().attribute("filtered", 1L))
        .andExpect(model().attribute("pages", contains(1L)))
        .andExpect(model().attributeExists("entries", "total", "urlWithoutPage"));
    // A timeTo in the past excludes the entry, so filtered is 0.
    mvc.perform(get("/history/").param("serialNumber", SN).param("timeTo", "01.01.2020"))
        .andExpect(model().attribute("filtered", 0L));
    // the page links append page=N to the remaining filter
    mvc.perform(get("/history/?serialNumber=" + SN)).andExpect(model().attribute("urlWithoutPage", endsWith("&")));
    // The statistics log shows the request type as readable text, "Key request" for keyRequest.
    mvc.perform(get("/statistics/log/")).andExpect(content().string(containsString("Key request")));
  }
}
