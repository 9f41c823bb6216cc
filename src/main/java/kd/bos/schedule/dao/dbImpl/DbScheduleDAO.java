/*
 * Persists schedule definitions in T_SCH_SCHEDULE, with their localized names kept as one row per
 * locale in T_SCH_SCHEDULE_L. The insert and update methods build SQL from a column-to-value map,
 * and both route the localized name through insertSchL. Writes run in a new transaction each; on
 * failure they log and mark a rollback, and insert and update then rethrow. Successful writes that
 * touch a single schedule then refresh the schedule data-entity cache by id.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.bos.schedule.zk.ZkConfig;

public class DbScheduleDAO implements ScheduleDao {

	/**
	 * Every statement in this class runs against this route, so the schedule table and its locale
	 * table must live in the same database.
	 */
	private static final DBRoute Sch_Route = DBRoute.basedata;

	private static final Log log = LogFactory.getLog( DbScheduleDAO.class );

	@Override
	public void insert(Map<String, Object> scheduleMap) {
		StringBuilder insertSb = new StringBuilder();
		StringBuilder valueSb = new StringBuilder();
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		scheduleMap.put( "FCREATORID", rc.getCurrUserId() );
		scheduleMap.put( "FCREATETIME", now );
		scheduleMap.put("FMODIFIERID", 0L);
		scheduleMap.put("FMODIFYTIME", now);
		List<SqlParameter> params = new ArrayList<>( scheduleMap.size() );

		LocaleString lName = null;
		insertSb.append( "INSERT INTO T_SCH_SCHEDULE (" );
		valueSb.append( "VALUES (" );

		// Map keys become column names as given. Only Boolean, String, Integer, Long and Calendar
		// values become columns, and any other value, null included, adds no column. Booleans are
		// stored as "1" or "0".
		for (Map.Entry<String, Object> entry : scheduleMap.entrySet()) {
			String key = entry.getKey();
			Object val = scheduleMap.get( key );
			// fname is never written here; the name is stored only through flname in the locale
			// table.
			if ("fname".equalsIgnoreCase( key )) {
				continue;
			}
			if ("flname".equalsIgnoreCase( key ) && val instanceof LocaleString) {
				lName = (LocaleString) val;
				continue;
			}
			SqlParameter param = null;
			if (val instanceof Boolean) {
				param = new SqlParameter( ":" + key, Types.VARCHAR, ((Boolean) val).booleanValue() ? "1" : "0" );
			} else if (val instanceof String) {
				param = new SqlParameter( ":" + key, Types.VARCHAR, val );
			} else if (val instanceof Integer) {
				param = new SqlParameter( ":" + key, Types.INTEGER, val );
			} else if (val instanceof Long) {
				param = new SqlParameter( ":" + key, Types.BIGINT, val );
			} else if (val instanceof Calendar) {
				param = new SqlParameter( ":" + key, Types.TIMESTAMP, new Timestamp(((Calendar) val).getTimeInMillis()) );
			}
			if (param != null) {
				insertSb.append( key ).append( "," );
				valueSb.append( "?," );
				params.add( param );
			}
		}
		// Drops the trailing comma of each list, which assumes at least one column was appended.
		insertSb.setLength( insertSb.length() - 1 );
		valueSb.setLength( valueSb.length() - 1 );
		String sql = insertSb.append( ") " ).append( valueSb ).append( ") " ).toString();
		// The locale rows are inserted in the same new transaction, so a failure in either
		// statement rolls back both. The exception is logged and rethrown to the caller.
		try (TXHandle handle = TX.beginNew()) {
			try {
				DB.execute( Sch_Route, sql, params.toArray( new SqlParameter[0] ) );
				// String.valueOf turns a missing fid into the text "null", which would then be
				// used as the locale rows' FID.
				String schId = String.valueOf( scheduleMap.get( "fid" ) );
				insertSchL( lName, schId );
			} catch (Exception e) {
				log.error( e );
				handle.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Writes one locale-table row per locale entry, each with its own FPKID from IDService, in a
	 * single batch. For example, names for zh_CN and en_US give two rows sharing FID. A null or
	 * empty name writes nothing.
	 */
	private void insertSchL( LocaleString lName, String schId ){

		if (lName == null || lName.isEmpty()) {
			return;
		}

		String sql = "INSERT INTO T_SCH_SCHEDULE_L (FPKID, FID,FLOCALEID,FNAME) VALUES (?,?,?,?)";

		List<Object[]> paramss = new ArrayList<>( 6 );

		for (Map.Entry<String, String> entry : lName.entrySet()) {

			IDService idService = IDService.get();
			long newId = idService.genLongId( RequestContext.get().getAccountId(), "T_SCH_SCHEDULE_L" );
			SqlParameter[] lparams = new SqlParameter[4];
			lparams[0] = new SqlParameter( ":FPKID", Types.VARCHAR, String.valueOf( newId ) );
			lparams[1] = new SqlParameter( ":FID", Types.VARCHAR, schId );
			lparams[2] = new SqlParameter( ":FLOCALEID", Types.VARCHAR, entry.getKey() );
			lparams[3] = new SqlParameter( ":FNAME", Types.VARCHAR, entry.getValue() );
			paramss.add( lparams );
		}

		DB.executeBatch( Sch_Route, sql, paramss );
	}
	

	@Override
	public boolean delete(String id) {
		String sql = "delete from T_SCH_SCHEDULE_L where fid = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter( ":fid", Types.VARCHAR, id );
		try (TXHandle handle = TX.beginNew()) {
			try {
				DB.execute( Sch_Route, sql, params );
				sql = "delete from T_SCH_SCHEDULE where fid = ?";
				boolean ret = DB.execute( Sch_Route, sql, params );
				// The cache is refreshed only when the main delete call reports true.
				if(ret){
					updateDataEntityCache(new Object[]{id});
				}
				return ret;
			} catch (Exception e){
				log.error( e );
				handle.markRollback();
			}
		}
		return false;
	}

	@Override
	public void update(Map<String, Object> scheduleMap) {
		StringBuilder updateSb = new StringBuilder();
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Unlike insert, only the modifier fields are stamped, so creator data stays as stored.
		scheduleMap.put( "FMODIFIERID", rc.getCurrUserId() );
		scheduleMap.put( "FMODIFYTIME", now );
		List<SqlParameter> params = new ArrayList<>( scheduleMap.size() );

		LocaleString lName = null;
		String nameVal = null;
		String id = null;
		updateSb.append( "UPDATE  T_SCH_SCHEDULE SET " );

		for (Map.Entry<String, Object> entry : scheduleMap.entrySet()) {
			String key = entry.getKey();
			Object val = scheduleMap.get( key );
			// The id is captured for the WHERE clause but is not skipped. Because fid is not
			// skipped, it also appears in the SET list.
			if ("fid".equalsIgnoreCase( key )) {
				id = (String)val;
			}
			if ("fname".equalsIgnoreCase( key )) {
				continue;
			}
			if ("flname".equalsIgnoreCase( key ) && val instanceof LocaleString) {
				lName = (LocaleString) val;
				continue;
			}
			// As in insert, a null value or another type adds no column to SET.
			SqlParameter param = null;
			if (val instanceof Boolean) {
				param = new SqlParameter( ":" + key, Types.VARCHAR, ((Boolean) val).booleanValue() ? "1" : "0" );
			} else if (val instanceof String) {
				param = new SqlParameter( ":" + key, Types.VARCHAR, val );
			} else if (val instanceof Integer) {
				param = new SqlParameter( ":" + key, Types.INTEGER, val );
			} else if (val instanceof Long) {
				param = new SqlParameter( ":" + key, Types.BIGINT, val );
			} else if (val instanceof Calendar) {
				param = new SqlParameter( ":" + key, Types.TIMESTAMP, new Timestamp(((Calendar) val).getTimeInMillis()) );
			}
			if (param != null) {
				updateSb.append( key ).append( " = ?," );
				params.add( param );
			}
		}
		updateSb.setLength( updateSb.length() - 1 );
		// FID is bound last to match the final placeholder.
		String sql = updateSb.append(" WHERE FID = ?").toString();
		params.add( new SqlParameter( ":FID", Types.VARCHAR, id ) );
		try (TXHandle handle = TX.beginNew()) {
			try {

				DB.update( Sch_Route, sql, params.toArray( new SqlParameter[0] ) );

				// Without a localized name, the method refreshes the cache and returns here, and the
				// locale table is left untouched.
				if (lName == null || lName.isEmpty()) {
					if(StringUtils.isNotBlank(scheduleMap.get("fid"))) {
						updateDataEntityCache(new Object[]{scheduleMap.get("fid")});
					}
					return;
				}

				sql = "UPDATE  T_SCH_SCHEDULE_L SET FNAME = ? WHERE FID = ? and FLOCALEID = ?";
				List<Object[]> paramss = new ArrayList<>( 6 );
				List<Map.Entry<String, String>> entryList = new ArrayList<>(lName.size());
				for (Map.Entry<String, String> entry : lName.entrySet()) {
					SqlParameter[] lparams = new SqlParameter[3];
					lparams[0] = new SqlParameter( ":FNAME", Types.VARCHAR,entry.getValue() );
					lparams[1] = new SqlParameter( ":FID", Types.VARCHAR, scheduleMap.get("fid") );
					lparams[2] = new SqlParameter( ":FLOCALEID", Types.VARCHAR, entry.getKey() );
					paramss.add( lparams );
					entryList.add(entry);
				}

				// Each batch result is matched to entryList by position. This is why the entries
				// were collected in the same loop that built the parameters.
				int[] rets = DB.executeBatch( Sch_Route, sql, paramss );
				// locales that had no row yet are inserted instead
				LocaleString localeString = new LocaleString();
				// For example, if zh_CN already has a row and en_US does not, rets is {1, 0}, so
				// only en_US is inserted.
				for (int i = 0; i < rets.length; i++) {
					if(rets[i] == 0){
						Map.Entry<String, String> entry = entryList.get(i);
						localeString.setItem(entry.getKey(), entry.getValue());
					}
				}

				if(!localeString.isEmpty()) {
					insertSchL(localeString,id);
				}
				if(StringUtils.isNotBlank(scheduleMap.get("fid"))) {
					updateDataEntityCache(new Object[]{scheduleMap.get("fid")});
				}

			} catch (Exception e){
				log.error( e );
				handle.markRollback();
				throw e;
			}
		}
	}
	private void updateDataEntityCache(Object[] ids) {
		ScheduleDataEntityUtils.getInvoker().updateDataEntityCache(SchEntityType.Schedule, ids);
	}

	@Override
	public boolean existed(String id) {
		String sql = "select fid from T_SCH_SCHEDULE where fid = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter( ":fid", Types.VARCHAR, id );
		return DB.query(Sch_Route, sql, params, rs->rs.next());
	}

	@Override
	public boolean existedByNumber(String number) {
		// Read up front, but used only in Dev run mode.
		String host = AbstractService.getHostIpAddress();

		String sql = "select fid from T_SCH_SCHEDULE where fnumber = ?";
		SqlParameter[] params = new SqlParameter[1];

		// In Dev run mode, the lookup also filters on fhost, so only schedules registered from
		// this host's address count.
		if(AbstractService.RunMode.Dev == ZkConfig.getRunMode()){
			sql += " and fhost = ? ";
			params = new SqlParameter[2];
			params[1] = new SqlParameter( ":fhost", Types.VARCHAR, host );
		}

		// Set after the array may have been replaced above; setting it earlier would lose it when
		// the two-slot array is created.
		params[0] = new SqlParameter( ":fnumber", Types.VARCHAR, number );



		return DB.query(Sch_Route, sql, params, rs->rs.next());
	}

	@Override
	public String getIdByNumber(String number) {

		String host = AbstractService.getHostIpAddress();
		String sql = "select fid from T_SCH_SCHEDULE where fnumber = ?";
		SqlParameter[] params = new SqlParameter[1];

		if(AbstractService.RunMode.Dev == ZkConfig.getRunMode()){
			sql += " and fhost = ? ";
			params = new SqlParameter[2];
			params[1] = new SqlParameter( ":fhost", Types.VARCHAR, host );
		}

		params[0] = new SqlParameter( ":fnumber", Types.VARCHAR, number );

		return DB.query(Sch_Route, sql, params, rs->{
			String fid = null;
			if(rs.next()){
				fid = rs.getString(1);
			}
			return fid;
		});
	}

	@Override
	public Map<String, String> querySchTypeAndPlanById(String id) {
		String sql = "select fplan,frepeatmode  from T_SCH_SCHEDULE where fid = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter( ":fid", Types.VARCHAR, id );
		return  DB.query(Sch_Route, sql, params, rs->{
			Map<String, String> result = new HashMap<>();
			if(rs.next()){
				result.put( "fplan", rs.getString( "fplan" ) );
				result.put( "frepeatmode", rs.getString( "frepeatmode" ) );
			}
			return result;
		});
	}

	@Override
	public boolean enableSchedule( String id ){
		boolean isSuccess = true;
		String sql = "update t_sch_schedule set fstatus = '1',FMODIFIERID = ?, FMODIFYTIME = ? where fid = ? ";
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp( System.currentTimeMillis() );
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter( ":FMODIFIERID", Types.BIGINT, rc.getCurrUserId() );
		params[1] = new SqlParameter( ":FMODIFYTIME", Types.TIMESTAMP, now );
		params[2] = new SqlParameter( ":fid", Types.VARCHAR, id );
		try (TXHandle handle = TX.beginNew()) {
			try {
				boolean result = DB.execute( Sch_Route, sql, params );
				if(result){
					updateDataEntityCache(new Object[]{id});
				}
				return result;
			} catch (Exception e){
				isSuccess = false;
				log.error( e );
				handle.markRollback();
			}
		}
		return isSuccess;
	}

	@Override
	public boolean disableSchedule( String id ){
		boolean isSuccess = true;
		String sql = "update t_sch_schedule set fstatus = '0',FMODIFIERID = ?, FMODIFYTIME = ? where fid = ? ";
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp( System.currentTimeMillis() );
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter( ":FMODIFIERID", Types.BIGINT, rc.getCurrUserId() );
		params[1] = new SqlParameter( ":FMODIFYTIME", Types.TIMESTAMP, now );
		params[2] = new SqlParameter( ":fid", Types.VARCHAR, id );
		try (TXHandle handle = TX.beginNew()) {
			try {
				boolean result = DB.execute( Sch_Route, sql, params );
				if(result){
					updateDataEntityCache(new Object[]{id});
				}
				return result;
			} catch (Exception e){
				isSuccess = false;
				log.error( e );
				handle.markRollback();
			}
		}
		return isSuccess;
	}
	@Override
	public List<String> getJobIdByScheduleId(String scheduleId){
		// The left join keeps a schedule that has no entry rows as one row with a null FJOBNUMBER.
		String sql = "SELECT t1.FJOBID,t2.FJOBNUMBER FROM T_SCH_SCHEDULE t1 LEFT JOIN T_SCH_SCHEDULE_ENTRY T2 ON t1.FID = t2.FID WHERE t1.FID = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter( ":fid", Types.VARCHAR, scheduleId );

		try (TXHandle handle = TX.beginNew()) {
			try {
				List<String> results = DB.query( Sch_Route, sql, params, rs->{
					List<String> fidList = new ArrayList<>();
					while (rs.next()) {
						String fjobnumber = rs.getString( "fjobnumber" );
						String fjobid = rs.getString("fjobid");
						// For each row, the entry's job number is preferred and the schedule's own
						// FJOBID is the fallback; rows where both are blank add nothing. For
						// example, two entries with job numbers J1 and a blank give [J1, FJOBID]
						// when FJOBID is set.
						if(StringUtils.isNotBlank( fjobnumber )){
							fidList.add( fjobnumber );
						}else{
							if(StringUtils.isNotBlank( fjobid )){
								fidList.add( fjobid );
							}
						}
					}
					return fidList;
				} );
				return results;
			} catch (Exception e){
				log.error( e );
				handle.markRollback();
			}
		}
		return new ArrayList<>(  );
	}
}
