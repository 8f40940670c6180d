// Part of the SQL app template stand-in.
module.exports = {
  dialect: '{{ dialect }}',
  host: '{{ dbHost }}',
  port: Number('{{ dbPort }}'),
  user: '{{ dbUser }}',
  password: '{{ dbUserPassword }}',
  name: '{{ dbName }}',
};
