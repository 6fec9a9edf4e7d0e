/*
 * Serves TMK operations for the web layer by combining the core TMK service with the host, user,
 * import, long-operation and host integration services. Listing turns a page number into a limit
 * and counts both the matching keys and all keys. When the WebAppFeatures service reports host
 * stop/retry support, listing also works out which stop, retry and email notification actions each
 * key allows. The two Excel exports build header and row lists and hand them to ExcelExporter.
 * Uploads are read into memory and imported in a long operation whose id is returned at once, and
 * the four stop and retry actions run only when that same feature is supported.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.StatusLogEntry;
import com.alterel.tm.kdh.core.mc.TMK;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.HostIntegrationService;
import com.alterel.tm.kdh.core.services.LongOperationService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.web.exceptions.UnsupportedFeature;
import com.alterel.tm.kdh.web.model.GetTMKResponse;
import com.alterel.tm.kdh.web.model.OperationIdResponse;
import com.alterel.tm.kdh.web.model.TMKColumn;
import com.alterel.tm.kdh.web.model.TMKType;
import com.alterel.tm.kdh.web.service.ExcelExporter;
import com.alterel.tm.kdh.web.service.TMKService;
import com.alterel.tm.kdh.web.service.UserService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TMKServiceImpl implements TMKService {

	private final com.alterel.tm.kdh.core.mc.services.TMKService tmkService;
	private final ExcelExporter excelExporter;
	private final HostService hostService;
	private final UserService userService;
	private final OnlineFileImporter raptorImporter;
	private final LongOperationService longOperationService;
	private final HostIntegrationService hostIntegrationService;
	private final AppFeatureService appFeatureService;

	@Autowired
	public TMKServiceImpl(com.alterel.tm.kdh.core.mc.services.TMKService tmkService, ExcelExporter excelExporter,
						  HostService hostService, UserService userService,
						  @Qualifier("tmkKeyImporter") OnlineFileImporter raptorImporter,
						  LongOperationService longOperationService, HostIntegrationService hostIntegrationService,
						  @Qualifier("WebAppFeatures") AppFeatureService appFeatureService) {
		this.tmkService = tmkService;
		this.excelExporter = excelExporter;
		this.hostService = hostService;
		this.userService = userService;
		this.raptorImporter = raptorImporter;
		this.longOperationService = longOperationService;
		this.hostIntegrationService = hostIntegrationService;
		this.appFeatureService = appFeatureService;
	}

	@Override
	public GetTMKResponse getTMKs(Long hostId, String keyId, String serialNumber, String tid, String kcv, String keyType,
						 TMKStatus tmkStatus, TWOKeyStatus twoKeyStatus, Long zmkId, LMKKeyFormat lmkKeyFormat,
						 Algorithm algorithm, int page, int perPage) throws SQLException {
		// Null goes into the two unnamed filter slots. The limit gets perPage and perPage * (page
		// - 1); for example, page 3 with 25 per page gives 50, the rows on the two earlier pages.
		List<TMK> tmks = tmkService.getTMKs(hostId, keyId, serialNumber, tid, kcv, keyType, tmkStatus, twoKeyStatus,
				null, zmkId, null, lmkKeyFormat, algorithm,
				new Limit(perPage, perPage * (page - 1)));
		List<GetTMKResponse.TMKResponse> response = new ArrayList<>(tmks.size());
		for (TMK tmk : tmks) {
			// Without host stop/retry support, each key is wrapped with no action flags.
			if (appFeatureService.isHostStopRetrySupported()) {
				// All four flags need error type 2 with a LOAD_ERROR status. Stop and retry of
				// processing apply only while host retries are enabled and toggle on the retry flag;
				// the two email notification flags apply only while host retries are disabled and
				// toggle on the email notify flag.
				boolean stopEnabled = hostIntegrationService.isRetriesEnabled() && tmk.getTwoErrorType() == 2
						&& tmk.getTwoStatus() == TWOKeyStatus.LOAD_ERROR && tmk.isRetry();
				boolean retryEnabled = hostIntegrationService.isRetriesEnabled() && tmk.getTwoErrorType() == 2
						&& tmk.getTwoStatus() == TWOKeyStatus.LOAD_ERROR && !tmk.isRetry();
				boolean stopEmailNotifyEnabled = !hostIntegrationService.isRetriesEnabled() && tmk.getTwoErrorType() == 2
						&& tmk.getTwoStatus() == TWOKeyStatus.LOAD_ERROR && tmk.isTwoEmailNotify();
				boolean retryEmailNotifyEnabled = !hostIntegrationService.isRetriesEnabled() && tmk.getTwoErrorType() == 2
						&& tmk.getTwoStatus() == TWOKeyStatus.LOAD_ERROR && !tmk.isTwoEmailNotify();
				response.add(new GetTMKResponse.TMKResponse(tmk, stopEnabled, retryEnabled, stopEmailNotifyEnabled,
						retryEmailNotifyEnabled));
			} else {
				response.add(new GetTMKResponse.TMKResponse(tmk));
			}
		}
		// The response carries the page, the count of keys matching the same filters, and the
		// count with every filter null.
		return new GetTMKResponse(response, tmkService.countTMKs(hostId, keyId, serialNumber, tid, kcv, keyType,
				tmkStatus, twoKeyStatus, null, zmkId, null, lmkKeyFormat, algorithm),
				tmkService.countTMKs(null, null, null, null, null, null, null, null, null, null, null, null, null));
	}

	@Override
	public List<StatusLogEntry> getTMKHistory(long id) throws SQLException {
		return tmkService.getTMKHistory(id);
	}

	@Override
	public void updateTMK(long id, TMKStatus status) throws SQLException {
		tmkService.updateTMK(id, status, userService.getCurrentUser());
	}

	@Override
	public byte[] exportToExcel(List<TMKColumn> columns, Long hostId, String keyId, String serialNumber, String tid,
								String kcv, String keyType, TMKStatus tmkStatus, TWOKeyStatus twoKeyStatus,
								Long zmkId) throws SQLException, IOException {
		// A null or empty column list means every column, in enum order.
		List<TMKColumn> columnsToExport = CollectionUtils.isEmpty(columns) ? null : columns;
		if (columnsToExport == null) {
			columnsToExport = new ArrayList<>();
			for (TMKColumn column : TMKColumn.values()) {
				columnsToExport.add(column);
			}
		}
		// Headers follow enum order, the same fixed order as the row cells below.
		List<String> columnHeaders = new ArrayList<>();
		for (TMKColumn column : TMKColumn.values()) {
			if (columnsToExport.contains(column)) {
				columnHeaders.add(column.getLabel());
			}
		}
		// Hosts are loaded once and indexed by id, so each row's host name comes from a map lookup
		// instead of a query.
		Map<Long, Host> hostMap = new HashMap<>();
		for (Host host : hostService.findAllHosts()) {
			hostMap.put(host.getId(), host);
		}
		// The export uses a fixed pattern rather than the request locale. A new SimpleDateFormat
		// is made per call because that class is not meant for use by several threads at once.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// Unlike getTMKs, no key format, algorithm or limit is passed, so every key matching the
		// other filters is exported.
		List<TMK> tmkList = tmkService.getTMKs(hostId, keyId, serialNumber, tid, kcv, keyType, tmkStatus,
				twoKeyStatus, null, zmkId, null, null,
				null, null);
		List<List<Object>> values = new ArrayList<>(tmkList.size());
		for (TMK tmk : tmkList) {
			// Cells are appended in this fixed order, which is the header order.
			List<Object> list = new ArrayList<>();
			if (columnsToExport.contains(TMKColumn.host)) {
				list.add(hostMap.get(tmk.getHostId()).getHostName());
			}
			if (columnsToExport.contains(TMKColumn.id)) {
				list.add(tmk.getKeyId());
			}
			if (columnsToExport.contains(TMKColumn.sn)) {
				// Several serial numbers, and below several tids, are joined into one cell as "A,
				// B". A null list gives an empty cell.
				if (tmk.getSerialNumbers() != null) {
					list.add(StringUtils.join(tmk.getSerialNumbers(), ", "));
				} else {
					list.add("");
				}
			}
			if (columnsToExport.contains(TMKColumn.tid)) {
				if (tmk.getTids() != null) {
					list.add(StringUtils.join(tmk.getTids(), ", "));
				} else {
					list.add("");
				}
			}
			if (columnsToExport.contains(TMKColumn.kcv)) {
				list.add(tmk.getKcv());
			}
			if (columnsToExport.contains(TMKColumn.type)) {
				list.add(tmk.getKeyType());
			}
			if (columnsToExport.contains(TMKColumn.index)) {
				list.add(tmk.getId());
			}
			if (columnsToExport.contains(TMKColumn.status)) {
				// Both status columns are written as the enum constant name.
				list.add(tmk.getStatus().name());
			}
			if (columnsToExport.contains(TMKColumn.two_status)) {
				list.add(tmk.getTwoStatus().name());
			}
			if (columnsToExport.contains(TMKColumn.createTime)) {
				// A missing create or expire time gives an empty cell rather than a formatted
				// date.
				if (tmk.getCreateTime() != null) {
					list.add(df.format(tmk.getCreateTime()));
				} else {
					list.add("");
				}
			}
			if (columnsToExport.contains(TMKColumn.expire_time)) {
				if (tmk.getExpireTime() != null) {
					list.add(df.format(tmk.getExpireTime()));
				} else {
					list.add("");
				}
			}
			if (columnsToExport.contains(TMKColumn.zmk)) {
				list.add(tmk.getZmkId());
			}
			values.add(list);
		}
		return excelExporter.export(columnHeaders, values);
	}

	@Override
	public byte[] exportStatusLogToExcel(long id) throws SQLException, IOException {
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// Four fixed columns, with one row per status change in the order getTMKHistory returns
		// them.
		List<String> columnHeaders = Arrays.asList("Old status", "New status", "Change time", "Changed by");
		List<StatusLogEntry> entries = tmkService.getTMKHistory(id);
		List<List<Object>> values = new ArrayList<>();
		for (StatusLogEntry entry : entries) {
			List<Object> list = new ArrayList<>();
			list.add(entry.getOldStatus().name());
			list.add(entry.getNewStatus().name());
			list.add(df.format(entry.getChangeTime()));
			// A blank or null changer name is shown as ---.
			list.add(StringUtils.defaultIfBlank(entry.getChangedBy(), "---"));
			values.add(list);
		}
		return excelExporter.export(columnHeaders, values);
	}

	@Override
	public OperationIdResponse uploadTMKs(final MultipartFile multipartFile) throws Exception {
		try {
			// The current user is read here on the request thread and captured by the callable,
			// which passes it to the importer.
			final User user = userService.getCurrentUser();
			final byte[] content = multipartFile.getBytes();
			int opertationId = longOperationService.startOperation(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					// The upload is read into memory on the request thread, so the import can
					// run after this method has already returned the operation id.
					try (final InputStream is = new ByteArrayInputStream(content)) {
						return TMKServiceImpl.this.raptorImporter.importFile(is, user);
					}
				}
			});
			return new OperationIdResponse(opertationId);
		} catch (SQLException e) {
			throw new IllegalArgumentException("Internal server error", e);
		}
	}

	@Override
	public void stopKeyTwoProcessing(long tmkId) {
		// Each of the four stop and retry actions first checks host stop/retry support. When it is
		// off, the action throws UnsupportedFeature without touching the key.
		if (!appFeatureService.isHostStopRetrySupported()) {
			throw new UnsupportedFeature();
		}
		hostIntegrationService.stopKeyTwoProcessing(tmkId);
	}

	@Override
	public void retryKeyTwoProcessing(long tmkId) {
		if (!appFeatureService.isHostStopRetrySupported()) {
			throw new UnsupportedFeature();
		}
		hostIntegrationService.retryKeyTwoProcessing(tmkId);
	}

	@Override
	public void stopEMailNotification(long tmkId) {
		if (!appFeatureService.isHostStopRetrySupported()) {
			throw new UnsupportedFeature();
		}
		hostIntegrationService.stopEMailNotification(tmkId);
	}

	@Override
	public void retryEMailNotification(long tmkId) {
		if (!appFeatureService.isHostStopRetrySupported()) {
			throw new UnsupportedFeature();
		}
		hostIntegrationService.retryEMailNotification(tmkId);
	}

	@Override
	public List<TMKType> getTmkTypes() throws SQLException {
		List<TMKType> types = new ArrayList<>();
		// Each type name from the core service is wrapped in a TMKType, keeping its order.
		for (String name : tmkService.getTmkTypes()) {
			types.add(new TMKType(name));
		}
		return types;
	}
}
