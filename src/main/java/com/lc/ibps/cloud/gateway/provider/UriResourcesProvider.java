/*
 * Exposes the request counters that SchemeFilter keeps in a shared Guava table. One endpoint
 * returns every cell sorted by count, and the other empties the table. Both lock on the table
 * object itself, so a listing or a reset never interleaves with other code that holds that lock.
 */
package com.lc.ibps.cloud.gateway.provider;

import com.google.common.collect.Table;
import com.lc.ibps.cloud.gateway.filter.SchemeFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * 请求路由统计
 */
@RestController
@ApiIgnore
@RequestMapping("/uri-resources")
public class UriResourcesProvider {
    @RequestMapping
    public ResponseEntity<List<Table.Cell<String, String, AtomicLong>>> uriResources() {
        // This is the shared counter table filled by SchemeFilter. It is copied into a list and sorted
        // under the table's lock, which SchemeFilter also holds while it counts.
        List<Table.Cell<String, String, AtomicLong>> cellList;
        synchronized (SchemeFilter.cacheUriRecord) {
            Set<Table.Cell<String, String, AtomicLong>> cells = SchemeFilter.cacheUriRecord.cellSet();
            // Copying inside the lock yields a list that the sort below and the response
            // serialization can walk without touching the table's own cell view.
            cellList = new ArrayList<>(cells);
            // 按计数从大到小排序
            Collections.sort(cellList, new Comparator<Table.Cell<String, String, AtomicLong>>() {
                @Override
                public int compare(Table.Cell<String, String, AtomicLong> o1, Table.Cell<String, String, AtomicLong> o2) {
                    // The arguments are swapped to sort in descending order, so counts 5 and 9 put
                    // the 9 cell first. Equal counts keep their copy order because
                    // Collections.sort is stable.
                    return Long.compare(o2.getValue().get(), o1.getValue().get());
                }
            });
        }

        return new ResponseEntity<>(cellList, HttpStatus.OK);
    }

    @RequestMapping("/reset")
    public ResponseEntity<Void> resetUriResources() {
        synchronized (SchemeFilter.cacheUriRecord) {
            // Removes every cell, so the next listing returns only requests counted after this
            // reset.
            SchemeFilter.cacheUriRecord.clear();
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
