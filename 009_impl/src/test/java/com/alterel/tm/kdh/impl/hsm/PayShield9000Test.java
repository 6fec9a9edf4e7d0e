package com.alterel.tm.kdh.impl.hsm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.impl.hsm.commands.GenerateRSAKeyPairCommand;
import com.alterel.tm.kdh.impl.hsm.commands.GetStatusCommand;
import com.alterel.tm.kdh.impl.hsm.responses.GenerateRSAKeyPairResponse;
import com.alterel.tm.stubs.hsm.HsmStandIn;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The connection rules of PayShield9000 that every HSM-backed job rests on: an HSM that cannot be
 * reached, and a pool smaller than the number of callers.
 */
class PayShield9000Test {

    private PayShield9000 payShield;
    private HsmStandIn hsm;

    private PayShield9000 connect(int port, int pool) throws Exception {
        Path file = Files.createTempFile("hsm", ".properties");
        // One HSM on localhost with the given port and pool size, and a connection timeout of 5.
        Files.writeString(file, "hsm.connectionTimeout=5\nhsms.1.host=127.0.0.1\nhsms.1.port=" + port + "\nhsms.1.pool=" + pool + "\n");
        ConfigPropertyHolder holder = new ConfigPropertyHolder();
        holder.setConfigFiles(Map.of(PayShield9000.HsmConfig.class.getName(), file.toUri().toString()));
        // The holder has to load its files before the client reads them in its own
        // afterPropertiesSet.
        holder.afterPropertiesSet();
        payShield = new PayShield9000();
        payShield.setConfigHolder(holder);
        payShield.afterPropertiesSet();
        return payShield;
    }

    @AfterEach
    void stop() throws Exception {
        payShield.destroy();
        if (hsm != null) {
            hsm.close();
        }
    }

    @Test
    void unreachableHsmFailsTheCallAndIsRetriedOnceItIsUp() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port number that nothing listens on when
        // connect runs.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        connect(port, 1);

        // With nothing listening, the call fails with the pool's wait timeout rather than a
        // connect error.
        assertThatThrownBy(() -> payShield.sendMessage(new GetStatusCommand.Info()))
                .isInstanceOf(HsmException.class).hasMessage("Timed out while waiting for free HSM connection");

        hsm = new HsmStandIn(port, 1);
        assertThat(payShield.sendMessage(new GetStatusCommand.Info()).getResponseCode()).isEqualTo("00");
    }

    @Test
    void callersBeyondThePoolWaitForAReleasedConnection() throws Exception {
        hsm = new HsmStandIn(0, 1);
        connect(hsm.getPort(), 1);
        GenerateRSAKeyPairCommand command = new GenerateRSAKeyPairCommand(GenerateRSAKeyPairCommand.KeyType.SIGN_ONLY,
                2048, GenerateRSAKeyPairCommand.EncRule.TWO_COMPLEMENT, 0);
        // the pool's one connection is opened and cached
        generate(command);

        // Two concurrent callers share a pool of one, so one of them has to wait for the other's
        // connection. Different public keys show that both calls completed.
        CompletableFuture<GenerateRSAKeyPairResponse> first = CompletableFuture.supplyAsync(() -> generate(command));
        CompletableFuture<GenerateRSAKeyPairResponse> second = CompletableFuture.supplyAsync(() -> generate(command));

        assertThat(first.get().getPublicKey()).isNotEqualTo(second.get().getPublicKey());
    }

    private GenerateRSAKeyPairResponse generate(GenerateRSAKeyPairCommand command) {
        try {
            return payShield.sendMessage(command);
        } catch (HsmException e) {
            // Suppliers cannot throw checked exceptions, so the HsmException is wrapped. get()
            // then throws ExecutionException.
            throw new IllegalStateException(e);
        }
    }
}
