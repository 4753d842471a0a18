/*
 * Masks an address taken from the context down to a prefix length. The length is either a fixed
 * integer given at parse time or, with no second argument, read at evaluation from a mask-bits
 * attribute chosen by the key name. When maskAttribute is null the fixed maskBits applies,
 * otherwise the attribute's value does.
 */
package com.pelnotec.rt.keyfunction;

import com.pelnotec.rt.KeyContext;
import com.pelnotec.rt.Records;

import java.text.ParseException;
import java.util.List;

/**
 * Evaluation of IP mask expression function.
 */
final class IpMaskKeyFunction extends KeyFunction {

    final String key;
    final int maskBits;
    final String maskAttribute;

    IpMaskKeyFunction(List<String> keyArgs) throws ParseException {
        int nargs = keyArgs.size();
        if (nargs < 2 || nargs > 3) {
            throw new ParseException(keyArgs.get(0) + " requires 1 or 2 arguments", 0);
        }

        key = keyArgs.get(1);

        if (!isValidKey(key)) {
            throw new ParseException(keyArgs.get(0) + " bad key, " + key, 0);
        }

        // A second argument such as "24" sets maskBits to 24 and leaves maskAttribute null, while
        // a non-integer like "x" is a parse error.
        if (nargs >= 3) {
            maskAttribute = null;
            try {
                maskBits = Integer.parseInt(keyArgs.get(2));
            } catch (NumberFormatException e) {
                throw new ParseException(keyArgs.get(0) + " bad integer value, " + keyArgs.get(2), 0);
            }
        } else {
            // Final fields must be assigned on every path, and evaluate ignores maskBits whenever
            // maskAttribute is set.
            maskBits = 0;
            // IPv4 and IPv6 keys share one attribute per direction, so ip6source reads
            // ipsourcemaskbits, and any other key without an explicit length is rejected.
            switch (key) {
                case "ipsource":
                    maskAttribute = "ipsourcemaskbits";
                    break;
                case "ipdestination":
                    maskAttribute = "ipdestinationmaskbits";
                    break;
                case "ip6source":
                    maskAttribute = "ipsourcemaskbits";
                    break;
                case "ip6destination":
                    maskAttribute = "ipdestinationmaskbits";
                    break;
                default:
                    throw new ParseException(keyArgs.get(0) + " no mask attribute for " + keyArgs.get(1), 0);
            }
        }
    }

    @Override
    public Object evaluate(KeyContext context) {
        Object obj = context.getObject(key);
        if (obj instanceof Records.AgentAddress ipAddress) {
            if (maskAttribute != null) {
                Object maskObj = context.getObject(maskAttribute);
                // If the mask attribute is missing or is not a Number, the result is null rather
                // than the unmasked address.
                if (maskObj instanceof Number num) {
                    return ipAddress.mask(num.intValue());
                }
            } else {
                return ipAddress.mask(maskBits);
            }
        }
        return null;
    }
}
