package uk.co.evrirel.vision.model.mapping;

import java.util.List;

import uk.co.evrirel.vision.model.dealers.Dealer;

/**
 * Class Jackson Array. Mapping dealers. Very simple holder array.
 */
public class JacksonArrayMapping {


    /**
     * With no annotation, Jackson binds this public field by its own name, "listDealers".
     */
    public List<Dealer> listDealers;

}
