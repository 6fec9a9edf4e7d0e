/*
 * Periodically expires keys whose expire time has passed, on a daemon thread that starts after
 * injection and stops at shutdown. Each cycle opens one database connection and runs two phases
 * against the same timestamp. First, loaded ZMKs past expiry are read joined with their TMKs; each
 * live TMK is expired, and each ZMK is expired only after its TMKs. Then any remaining TMKs past
 * their own expiry are expired. Expiring a TMK sets its status, erases its cryptogram and marks
 * its TWO key ready, all through KeyDAO, and changes are committed page by page.
 */
package com.alterel.tm.kdh.impl.daemons;

import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.dao.DbConstants;
import com.alterel.tm.kdh.impl.dao.KDHDatabaseManager;
import com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("keyExpireChecker")
public class KeyExpireChecker implements Runnable, DbConstants {
	/**
	 * Page size for both searches; a phase keeps reading pages of this size until a search returns
	 * nothing.
	 */
	private static final int MAX_SELECT = 1000;
	
	@Autowired
	private KeyExpireExecutor keyExpireExecutor;
	/**
	 * Fetched once at startup; the loop reads the check period from it at the start of every
	 * cycle.
	 */
	private KeyExpireExecutor.KeyExpireConfig currentConfig;
	private Thread checkerThread;
	
	@Autowired
	private KDHDatabaseManager dbManager;
	@Autowired
	private KeyDAO keyDao;

	private Logger logger = LoggerFactory.getLogger(getClass());

	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		// The config is read before the thread starts, so run never sees a null currentConfig.
		this.currentConfig = (KeyExpireExecutor.KeyExpireConfig) this.keyExpireExecutor.getConfigSettings();
		checkerThread = new Thread(this);
		checkerThread.setName("Key expire checker");
		checkerThread.setDaemon(true);
		checkerThread.start();
	}
	
	@PreDestroy
	public void destroy() throws Exception {
		// Interrupting wakes the thread from its sleep, and the resulting InterruptedException
		// ends run. Join has no timeout, so shutdown waits until a running cycle reaches its next
		// loop check or sleep.
		if(checkerThread != null && checkerThread.isAlive()) {
			checkerThread.interrupt();
			checkerThread.join();
		}
	}
	
	/**
	 * Метод для проверки ключей на время жизни.
	 * Сначала истекают ZMK вместе с их TMK, затем отдельно оставшиеся TMK.
	 */
	@Override
	public void run() {
		// An interrupt thrown from the sleep leaves the loop and ends the thread without logging.
		try {
		while(!Thread.currentThread().isInterrupted()) {
			// Sleeping first means the first check happens one full period after startup.
			Thread.sleep(currentConfig.getCheckPeriod());

			// One cutoff per cycle, so both phases treat the same moment as now.
			Timestamp now = new Timestamp(new Date().getTime());
			
			try(DatabaseAdapter adapter = dbManager.openConnection()) {
				// expiredZmks records every ZMK already seen so that each is queued once;
				// pendingZmks holds queued ZMKs with their KCV for logging, in first-seen order.
				Set<Long> expiredZmks = new HashSet<Long>();
				Map<Long, Object> pendingZmks = new LinkedHashMap<Long, Object>();
				Limit limit = new Limit(MAX_SELECT, 0);
				List<MultiTablesColumnValues> mtcvList;
				do {
					// The left outer join yields one row per TMK of each matching ZMK, or a single
					// row with null TMK columns for a ZMK without TMKs. Only TMKs that are ready
					// or loaded are taken, so a ZMK whose TMKs are all in other statuses is not
					// returned at all.
					mtcvList = adapter.searchWithOneToManyJoins("zmks", Arrays.asList(new JoinCondition(JoinCondition.Type.left_outer, "tmks", Restriction.equal(new ColumnRef("zmks", "__id__"), new ColumnRef("tmks", "zmk_id")))), 
							Arrays.asList(new ColumnRef("zmks", "__id__"), new ColumnRef("tmks", "__id__"), new ColumnRef("zmks", "kcv"), new ColumnRef("tmks", "kcv"), new ColumnRef("tmks", "status")), 
							Condition.and(Restriction.in(new ColumnRef("zmks", "status"), new Object[]{ZMKStatus.LOADED.getCode()}), 
										  Restriction.lessThan(new ColumnRef("zmks", "expire_time"), now), 
										  Condition.or(Restriction.isNull(new ColumnRef("tmks", "__id__")), 
												       Restriction.in(new ColumnRef("tmks", "status"), new Object[]{TMKStatus.LOADED_IN_POS.getCode(), TMKStatus.LOADED_IN_TWO.getCode(), TMKStatus.READY.getCode()}))),//не тронем ключ, если он был уже при срабатывании процедуры в статусе ошибочном или уничтоженного на УЧ
							Order.asList(new Order(new ColumnRef("tmks", "__id__"), Order.Type.asc)), 
							limit);
					// Every row read is updated below and no longer matches the filter, so each
					// page is read again from offset 0.
					limit = new Limit(MAX_SELECT, 0);
					
					if(!mtcvList.isEmpty()) {
						for(MultiTablesColumnValues cv : mtcvList) {
							String tmkKcv = (String)cv.getColumnValue("tmks", "kcv");
							// The ZMK is not expired yet because the query requires zmks.status
							// LOADED; changing it now would drop its remaining TMK rows from later
							// pages.
							if(!expiredZmks.contains(cv.getId("zmks"))) {
								expiredZmks.add(cv.getId("zmks"));
								//чистим после обработки всех его TMK
								pendingZmks.put(cv.getId("zmks"), cv.getColumnValue("zmks", "kcv"));
							}
							// A null TMK KCV, as on the single row of a ZMK with no TMKs, lets the
							// still-pending ZMK be expired at once. For example, ZMK 7 with no
							// TMKs yields one row with null TMK columns, so it is queued, then
							// immediately removed from the queue and expired.
							if(tmkKcv == null && pendingZmks.containsKey(cv.getId("zmks"))) {
								expireZmk(adapter, cv.getId("zmks"), pendingZmks.remove(cv.getId("zmks")));
							}
							// Once expired, the TMK leaves the status filter and is not read
							// again.
							if(tmkKcv != null) {
								keyDao.updateTMKStatus(adapter, cv.getId("tmks"), TMKStatus.EXPIRED, null);
								keyDao.eraseTMKCryptogramm(adapter, cv.getId("tmks"));
								keyDao.updateTWOStatus(adapter, cv.getId("tmks"), TWOKeyStatus.READY);//готов к перезаказу
								logger.info("TMK #{} (KCV {}) marked as expired", cv.getId("tmks"), tmkKcv);
							}
						}
						// Each page's updates are committed before the next search.
						adapter.commit();
					}
				} while(!mtcvList.isEmpty());
				// ZMKs still pending are expired only now, once no page is left, so all their TMK
				// rows have been handled.
				for(Map.Entry<Long, Object> zmk : pendingZmks.entrySet()) {
					expireZmk(adapter, zmk.getKey(), zmk.getValue());
				}
				if(!pendingZmks.isEmpty()) {
					adapter.commit();
				}

				// Second phase: TMKs past their own expiry, whether or not their ZMK expired.
				limit = new Limit(MAX_SELECT, 0);
				List<ColumnValues> cvList = new ArrayList<>();
				do {
					cvList = adapter.search("tmks", Condition.and(Restriction.lessThan("expire_time", now), 
							Restriction.in("status", new Object[]{TMKStatus.READY.getCode(), TMKStatus.LOADED_IN_POS.getCode(), TMKStatus.LOADED_IN_TWO.getCode()})), 
							Order.asList(new Order("__id__", Order.Type.asc)), 
							limit,
							ColumnRef.asList("__id__", "kcv", "status"));
					// Same restart at offset 0 as in the first phase, because each expired TMK
					// leaves the status filter.
					limit = new Limit(MAX_SELECT, 0);
					
					if(!cvList.isEmpty()) {
						for(ColumnValues cv : cvList) {
							String tmkKcv = (String)cv.getColumnValue("kcv");
							keyDao.updateTMKStatus(adapter, cv.getId(), TMKStatus.EXPIRED, null);
							keyDao.eraseTMKCryptogramm(adapter, cv.getId());
							keyDao.updateTWOStatus(adapter, cv.getId(), TWOKeyStatus.READY);//готов к перезаказу
							logger.info("TMK #{} (KCV {}) marked as expired", cv.getId(), tmkKcv);
						}
						adapter.commit();
					}
				} while(!cvList.isEmpty());
			}
			catch(SQLException e) {
				// The error is logged with the exception; the loop carries on to the next
				// period.
				logger.error("DB error while searching for keys", e);
			}
		}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Marks the ZMK expired, erases its cryptogram and logs the given KCV; it does not commit,
	 * callers do.
	 */
	private void expireZmk(DatabaseAdapter adapter, long zmkId, Object kcv) throws SQLException {
		keyDao.updateZMKStatus(adapter, zmkId, ZMKStatus.EXPIRED, null);
		keyDao.eraseZMKCryptogramm(adapter, zmkId);
		logger.info("ZMK #{} (KCV {}) marked as expired", zmkId, kcv);
	}
}
