/*
 * Serves read-only monitoring data over HTTP. Each handler asks StatisticsService for one data set
 * and returns it as the response body, serialized by Gson, so the JSON shape mirrors the objects
 * the service returns. The rps, connections and log endpoints take an optional "last" value; when
 * it is absent, Spring binds null and that null is passed straight to the service. SQLException
 * from the service is not caught here.
 */
package com.alterel.tm.kdh.web.controllers;

import com.google.gson.Gson;
import com.alterel.tm.kdh.web.service.StatisticsService;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/statistics/")
public class StatisticsController {

    private final StatisticsService statisticsService;

    @Autowired
    public StatisticsController(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    @RequestMapping("requests/")
    public
    @ResponseBody
    String requests() throws SQLException {
        // A new Gson instance is built on every request. It keeps no state between calls, so the
        // handlers share nothing but the service.
        return new Gson().toJson(statisticsService.getRequests());
    }

    @RequestMapping("ked_state/")
    public
    @ResponseBody
    String kedState() throws SQLException {
        return new Gson().toJson(statisticsService.getKEDState());
    }

    @RequestMapping("cad_state/")
    public
    @ResponseBody
    String cadState() throws SQLException {
        return new Gson().toJson(statisticsService.getCADState());
    }

    @RequestMapping("rps/")
    public
    @ResponseBody
    String rps(@RequestParam(value = "last", required = false) Long lastRequestTime) throws SQLException {
        // "last" is a boxed Long so the parameter can be left out. A value that cannot be parsed
        // as a number is rejected by Spring before this method runs.
        return new Gson().toJson(statisticsService.getRequestsPerSecond(lastRequestTime));
    }

    @RequestMapping("connections/")
    public
    @ResponseBody
    String connections(@RequestParam(value = "last", required = false) Long lastRequestTime) throws SQLException {
        return new Gson().toJson(statisticsService.getConnections(lastRequestTime));
    }

    @RequestMapping("log/")
    public
    @ResponseBody
    String log(@RequestParam(value = "last", required = false) Long lastRequestTime) throws SQLException {
        return new Gson().toJson(statisticsService.getLog(lastRequestTime));
    }

}
