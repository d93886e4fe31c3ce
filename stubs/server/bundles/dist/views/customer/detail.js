// Replacement backend for local runs: placeholder Weex page "customer/detail" (not the real page).
define('@weex-component/placeholder', function (require, exports, module) {
  module.exports = { template: { type: 'div', children: [{ type: 'text', attr: { value: 'Placeholder page: customer/detail' } }] } };
});
bootstrap('@weex-component/placeholder');
