package inc.yukawa.chain.modules.main.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The main module's service; scans the platform's packages for its request layer too.
 */
@SpringBootApplication(scanBasePackages = "inc.yukawa.chain")
public class MainServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(MainServiceApplication.class, args);
    }
}
