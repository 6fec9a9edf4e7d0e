/*
 * Backs the certs page and its AJAX calls: it renders the CAD list into the certs view, returns
 * certificate details and certificate trees as JSON, exports certificate content as plain-text
 * downloads, and creates, updates and deletes CADs. CAD edits arrive as a flat parameter map that
 * is copied into a CadDTO and converted to a Cad before CadService saves it. Tree building joins a
 * CAD's ISL and X509 certificates with a day count read from configuration under
 * minimum_days_exparied. Exceptions map to 400 responses whose MessageResponse carries the
 * message, the exception and a class name; Spring picks the handler with the closest matching
 * type.
 */
package com.alterel.tm.cah.web.controller;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.certificate.entity.CertificateISL;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.CertificateX509;
import com.alterel.tm.cah.core.exceptions.CahCertificateRuntimeException;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.exceptions.DeviceConnectRuntimeException;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.CertificateService;
import com.alterel.tm.cah.core.interfaces.ConfigurationService;
import com.alterel.tm.cah.web.exception.MessageResponse;
import com.alterel.tm.cah.web.model.dto.CadDTO;
import com.alterel.tm.cah.web.service.CadConverter;
import com.alterel.tm.cah.web.service.JSONService;
import com.alterel.tm.cah.web.utils.ProcessMetaHelper;
import com.alterel.tm.cah.web.utils.TreeHelper;
import com.alterel.tm.common.info.ProductInformation;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("certs")
public class CadCertificateController {

	private static final Logger logger = LoggerFactory.getLogger(CadCertificateController.class);

	private final CertificateService certificateService;

	private final CadService cadService;
	private final ConfigurationService сonfigService;

	private final JSONService jsonService;

	private final ProcessMetaHelper processMetaHelper;

	private final ProductInformation productInformation;

	@Autowired
	public CadCertificateController(CertificateService certificateService, CadService cadService,
			JSONService jsonService, ConfigurationService сonfigService, ProductInformation productInformation,
			ProcessMetaHelper processMetaHelper) {
		this.jsonService = jsonService;
		this.certificateService = certificateService;
		this.cadService = cadService;
		this.сonfigService = сonfigService;
		this.productInformation = productInformation;
		this.processMetaHelper = processMetaHelper;
	}

	@RequestMapping(value = "/", method = RequestMethod.GET)
	public String index(Model model) throws SQLException {
		List<Cad> cads = cadService.findAllCads();
		model.addAttribute("cads", cads);
		// ProcessMetaHelper adds further attributes to the same model before the certs view name
		// is returned.
		processMetaHelper.processMeta(model);
		return "certs";
	}

	@RequestMapping(value = "/certificateInfo", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<String> getCertificateInfo(@RequestParam(value = "idCert", required = true) Long idCert,
			@RequestParam(value = "typeCert", required = true) String certType) {
		// Only one of islData or x509Data is put in the map, and certType tells the client which
		// one to read.
		Map<String, Object> values = new HashMap<>();
		// CertificateType.valueOf throws IllegalArgumentException for an unknown typeCert, which
		// the RuntimeException handler answers with 400. Types in ISL_CERTS are looked up as ISL
		// certificates, and every other type as X509.
		if (CertificateService.ISL_CERTS.contains(CertificateType.valueOf(certType))) {
			values.put("certType", "ISL");
			values.put("islData", certificateService.findISLCertificateById(idCert));
		} else {
			values.put("certType", "X509");
			values.put("x509Data", certificateService.findX590CertificateById(idCert));
		}
		String json = jsonService.toJSON(values);
		return new ResponseEntity<>(json, HttpStatus.OK);
	}

	@RequestMapping(value = "/cads", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public String getAllCads() {
		return jsonService.toJSON(cadService.findAllCads());
	}

	@RequestMapping(value = "/update", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<String> update(@RequestParam Map<String, String> allRequestParams)
			throws CahRuntimeException {

		// Only id, ip, port, status and defaultCad are read from the map; any other parameters do
		// not reach the Cad.
		Cad cad = CadConverter.convertFromDTO( getCadFromRequestParams(allRequestParams));
		// Boolean.valueOf is true only for "true" in any letter case, so a missing withoutcerts
		// gives false; the result goes to save unchanged.
		boolean createCertificates = Boolean.valueOf(allRequestParams.get("withoutcerts"));

		cadService.save(cad, createCertificates);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	@RequestMapping(value = "/create", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<String> create(@RequestParam Map<String, String> allRequestParams)
			throws CahRuntimeException {
		Cad cad = CadConverter.convertFromDTO( getCadFromRequestParams(allRequestParams));
		// Clearing the id after conversion means any id the client sends is dropped, so save
		// always receives a Cad without one.
		cad.setId(null);
		boolean createCertificates = Boolean.valueOf(allRequestParams.get("withoutcerts"));

		cadService.save(cad, createCertificates);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	@RequestMapping(value = "/exportX509Cert", method = RequestMethod.GET)
	@ResponseBody
	public HttpEntity<byte[]> getX509Certs(@RequestParam(value = "idCert", required = true) Long certId) {
		CertificateX509 x509Cert = certificateService.findX590CertificateById(certId);
		// The download is named after the certificate type's enum name, so a type named X is
		// served as X.txt.
		String certFileName = String.format("%s.txt", x509Cert.getType().name());
		// getBytes uses the platform default charset, so Content-Length is the byte count in that
		// encoding, not the character count.
		byte[] cert = x509Cert.getContent().getBytes();
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.TEXT_PLAIN);
		header.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + certFileName);
		header.setContentLength(cert.length);
		return new HttpEntity<>(cert, header);
	}

	@RequestMapping(value = "/exportISLCert", method = RequestMethod.GET)
	public HttpEntity<byte[]> getISLCerts(@RequestParam(value = "idCert", required = true) Long certId) {
		CertificateISL islCerts = certificateService.findISLCertificateById(certId);
		// Unlike the X509 export, the file name is the bare type name with no extension.
		String certFileName = String.format("%s", islCerts.getType().name());
		byte[] cert = islCerts.getContent().getBytes();
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.TEXT_PLAIN);
		header.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + certFileName);
		header.setContentLength(cert.length);
		return new HttpEntity<>(cert, header);
	}

	@RequestMapping(value = "/buildTree", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<String> buildTree(@RequestParam(value = "id", required = true) Long cadId) {
		try {

			// The setting is read as a string and parsed with Integer.valueOf, so a missing or
			// non-numeric value throws NumberFormatException, which the RuntimeException handler
			// answers with 400.
			String days = сonfigService.loadConfigValueByName("minimum_days_exparied");

			String json = jsonService
					.toJSON(TreeHelper.buildTreeJson(certificateService.findISLCertificatesByCadID(cadId),
							certificateService.findX509CertificatesByCadID(cadId), Integer.valueOf(days)));
			return new ResponseEntity<>(json, HttpStatus.OK);
		} catch (SQLException e) {
			// SQLException is checked, so it is wrapped in CahRuntimeException to reach that
			// type's handler and get a 400.
			throw new CahRuntimeException(e.getMessage(), e);
		}
	}

	@RequestMapping(value = "/deleteCad", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<String> deleteCad(@RequestParam(value = "idCad", required = true) Long cadId) {
		// Success is 200 with an empty body; any failure is answered by the handlers below.
		cadService.deleteCad(cadId);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Copies the raw strings into the DTO unchecked and leaves any parsing to
	 * CadConverter.convertFromDTO; a missing key gives null, and defaultCad is false unless it
	 * equals "true" ignoring case.
	 */
	@Deprecated
	private CadDTO getCadFromRequestParams(Map<String, String> allRequestParams) {
		String id = allRequestParams.get("id");
		String ip = allRequestParams.get("ip");
		String port = allRequestParams.get("port");

		String status = allRequestParams.get("status");
		String defaultCad = allRequestParams.get("defaultCad");
		return new CadDTO(id, ip, port, status, Boolean.valueOf(defaultCad));
	}

	/**
	 * The name set is this handler's declared type, so a subclass not matched by a closer handler
	 * is still reported as CahRuntimeException.
	 */
	@ExceptionHandler(CahRuntimeException.class)
	public ResponseEntity<String> generalCahRuntimeExceptionHandler(CahRuntimeException exception) {
		logger.error(exception.getMessage(), exception);
		MessageResponse resp = new MessageResponse(exception.getMessage(), exception, -1);
		// The generic handler below reports the actual runtime class, but this handler reports the
		// fixed declared name.
		resp.setExceptionName(CahRuntimeException.class.getName());
		return new ResponseEntity<>(jsonService.toJSON(resp), HttpStatus.BAD_REQUEST);
	}

	@ExceptionHandler(CahCertificateRuntimeException.class)
	public ResponseEntity<String> generalCahCertificateRuntimeExceptionHandler(
			CahCertificateRuntimeException exception) {
		logger.error(exception.getMessage(), exception);
		MessageResponse resp = new MessageResponse(exception.getMessage(), exception, -1);
		resp.setExceptionName(CahCertificateRuntimeException.class.getName());
		return new ResponseEntity<>(jsonService.toJSON(resp), HttpStatus.BAD_REQUEST);
	}

	@ExceptionHandler(DeviceConnectRuntimeException.class)
	public ResponseEntity<String> generalDeviceConnectRuntimeExceptionHandler(
			DeviceConnectRuntimeException exception) {
		logger.error(exception.getMessage(), exception);
		MessageResponse resp = new MessageResponse(exception.getMessage(), exception, -1);
		resp.setExceptionName(DeviceConnectRuntimeException.class.getName());
		return new ResponseEntity<>(jsonService.toJSON(resp), HttpStatus.BAD_REQUEST);
	}

	/**
	 * Catches any RuntimeException without a closer handler and reports its actual class name;
	 * every handler here logs at error level and answers 400, never 500.
	 */
	@ExceptionHandler({ RuntimeException.class })
	public ResponseEntity<String> generalRuntimeExceptionHandler(RuntimeException exception) {
		logger.error(exception.getMessage(), exception);
		MessageResponse resp = new MessageResponse(exception.getMessage(), exception, -1);
		resp.setExceptionName(exception.getClass().getName());
		return new ResponseEntity<>(jsonService.toJSON(resp), HttpStatus.BAD_REQUEST);
	}
}
